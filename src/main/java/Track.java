/*
 * Stores the keyframes of one animated property and samples them at a given time. load reads a
 * count byte, then for each key a time, a mode byte and a value whose width depends on the track
 * type. sample finds the last key at or before the time and either holds that key's value or
 * interpolates toward the next key.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Track
{
	private int type;

	private int[] values;

	private int[] keys;

	private int[] modes;

	private int period;

	public Track(int t, int p)
	{
		type = t;
		period = p;
	}

	public final void load(DataInputStream data, boolean sbyte) throws IOException
	{
		int l;
		if ((l = data.read()) == 0)
		{
			values = EMPTY;
			keys = EMPTY;
			modes = EMPTY;
		}
		else
		{
			values = new int[l];
			keys = new int[l];
			modes = new int[l];
		}

		for (int q = 0; q < values.length; q++)
		{
			keys[q] = data.readInt();
			modes[q] = data.read();
			int value = -1;
			// Types outside 0 to 5 read no value and store -1.
			if (type == 0 || type == 3 || type == 4) value = data.readInt();
			else if (type == 1 || type == 2)
			{
				if (sbyte) value = data.readByte();
				else value = data.readShort();
			}
			else if (type == 5)
			{
				value = data.readInt();
			}
			values[q] = value;
		}
	}

	public final int sample(int time, boolean looped)
	{
		if (keys.length == 0)
		{
			// An empty track returns a fixed default for each type.
			if (type == 0) return 0xff808080;
			if (type == 3 || type == 4) return 1024;
			return 0;
		}

		int index;
		{
			int m;
			m = keys.length;
			m--;
			index = -1;
			for (; m >= 0; m--)
			{
				if (time >= keys[m])
				{
					index = m;
					break;
				}
			}
		}

		// Before the first key, the first value holds. Mode 1 holds each key's value as a step.
		if (index < 0) return values[0];
		if (modes[index] == 1) return values[index];

		int elapsed, nextIndex, duration = 0;

		elapsed = time - keys[index];

		// After the last key, a looped track moves back toward key 0 over the rest of the period.
		// For example, with the last key at 100 and a period of 200, time 150 gives elapsed 50 of
		// duration 100.
		if ((nextIndex = index + 1) == keys.length)
		{
			if (!looped) return values[index];
			nextIndex = 0;
			duration = period - keys[index];
		}
		else
		{
			duration = keys[nextIndex] - keys[index];
		}

		if (modes[index] == 0)
		{
			// Colour tracks (type 0) use blendColor; every other type uses interpolate.
			if (type == 0) return ImageLoader.blendColor(values[index], values[nextIndex], elapsed, duration);
			return ImageLoader.interpolate(values[index], values[nextIndex], elapsed, duration);
		}
		// Modes other than 0 and 1 return -1.
		return -1; // fast change
	}

	public final int size()
	{
		return keys.length;
	}

	private static final int[] EMPTY = new int[0];
}
