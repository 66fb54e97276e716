/*
 * Runs an optional gate before play, set up from settings 10 to 12 and a launch counter stored in
 * record "pc". The constructor reads the settings and counts this launch. update builds three
 * Panel screens on first use, shows screens[state], and turns each panel result into a return
 * value, a link open or an app exit. handleKey and tick move state between the screens, and tick
 * ends a timed session once timeout milliseconds have been counted. Without setting 10 the gate is
 * disabled: update returns 2 at once, and drawing and input do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu implements Runnable
{
	private Panel screen;

	private Panel[] screens;

	private String url;

	/**
	 * Index into screens: 0 is the intro, 1 the screen that offers only the link or exit, and 2
	 * the back screen.
	 */
	private int state = 0;

	private int elapsed;

	private int timeout;

	private boolean counting;

	private int plays;

	private int maxPlays;

	private boolean linked, enabled, finished;

	public GameMenu()
	{
		url = Strings.getSetting(10);
		// Setting 10 also acts as the switch. No value disables the gate, and the literal "nolink"
		// keeps the gate but drops the link soft keys.
		enabled = url != null;
		linked = !"nolink".equals(url);

		String a;
		// Setting 11 is in seconds. When it is absent, timeout stays 0, which turns tick off.
		if ((a = Strings.getSetting(11)) != null) timeout = Integer.parseInt(a) * 1000;
		if ((a = Strings.getSetting(12)) != null)
		{
			maxPlays = Integer.parseInt(a);
			if (maxPlays != 0)
			{
				byte[] b;
				// The count is a single unsigned byte, so it reads back in the range 0 to 255.
				if ((b = Strings.loadRecord("pc")) != null) plays = b[0] & 0xFF;
				else
				{
					b = new byte[1];
				}
				// Counting stops at maxPlays + 1. For example, with maxPlays 3 successive launches
				// store 1, 2, 3, 4, 4 and so on.
				if (plays <= maxPlays) plays++;
				b[0] = (byte) plays;
				Strings.saveRecord("pc", b, 1);

				if (plays > maxPlays)
				{
					state = 1;
				}
			}
		}
	}

	public final boolean handleKey(int i)
	{
		if (!enabled) return false;
		// Key 2 resumes and returns to the screen that matches the play count. Key 4 stops the
		// timer and opens screen 2.
		if (i == 2)
		{
			Strings.setPaused(false);
			if (plays > maxPlays) state = 1;
			else state = 0;
			return true;
		}
		if (i == 4)
		{
			counting = false;
			state = 2;
			return true;
		}

		return false;
	}

	public final int update(int keyEvent)
	{
		if (!enabled) return 2;
		if (finished) return 0;
		int proceed = 0;

		if (screens == null) buildScreens();

		// The first call after a state change only swaps in and shows the new panel. Input reaches
		// that panel on the next call.
		if (screen != null && screen == screens[state])
		{
			int[] result;

			if ((result = screen.update(keyEvent)) != null)
			{
				// These codes match the soft keys set in buildScreens: 1 and 5 continue and start
				// the timer, 24 opens the link and quits, and 6 quits.
				if (result[1] == 1)
				{
					counting = true;
					proceed = 4;
				}
				else if (result[1] == 24)
				{
					GameMidlet.openUrl(url);
					finished = true;
				}
				else if (result[1] == 5)
				{
					counting = true;
					proceed = 4;
				}
				else if (result[1] == 6)
				{
					finished = true;
				}
			}
		}
		else
		{
			screen = screens[state];
			screen.show();
		}

		// Continuing resets to the intro and drops the panels, so the next update rebuilds them
		// with the current count.
		if (proceed != 0)
		{
			state = 0;
			Strings.resetInput();
			screen = null;
			screens = null;
		}

		if (finished) try
		{
			GameMidlet.getInstance().destroyApp(false);
		}
		catch (Exception e)
		{
		}

		return proceed;
	}

	public final void paint(Graphics g)
	{
		if (!enabled) return;
		if (screen != null) screen.draw(g, 0, 0);
	}

	public final void pointerPressed(int x, int y)
	{
		if (!enabled || finished) return;
		if (screen != null) screen.handleKey(x, y);
	}

	public final void run()
	{
	}

	public final void buildScreens()
	{
		String baseMessage = Strings.getText(237), mainMessage, backMessage;

		if (maxPlays > 0)
		{
			// Shows the remaining plays. For example, maxPlays 3 and plays 1 insert 3.
			baseMessage = baseMessage + "\\n" + Strings.format(Strings.getText(238), new String[]{(maxPlays - plays + 1) + ""});
			if (plays > maxPlays) mainMessage = Strings.getText(239);
			else mainMessage = Strings.getText(240);
		}
		else
		{
			mainMessage = Strings.getText(240);
		}

		if (linked)
		{
			Strings.registerKey(24, 241, null, 0);
			mainMessage += "\\n" + Strings.getText(242);
			backMessage = Strings.getText(243);
		}
		else
		{
			backMessage = Strings.getText(244);
			mainMessage += "\\n" + backMessage;
		}

		screens = new Panel[3];
		String instr = Strings.getText(245);
		screens[0] = new Panel();
		screens[0].setLayout(1, 2, 0);
		screens[0].setTitle(instr, null, 1);
		screens[0].setItem(1, 1, baseMessage, null, 0);
		screens[0].setSoftKey(1, 0);
		screens[0].setSize(Strings.getScreenWidth(), Strings.getScreenHeight());

		screens[1] = new Panel();
		screens[1].setLayout(1, 2, 0);
		screens[1].setTitle(instr, null, 1);
		screens[1].setItem(1, 1, mainMessage, null, 0);
		if (linked) screens[1].setSoftKey(24, 0);
		screens[1].setSoftKey(6, 1);
		screens[1].setSize(Strings.getScreenWidth(), Strings.getScreenHeight());

		screens[2] = new Panel();
		screens[2].setLayout(1, 2, 0);
		screens[2].setTitle(instr, null, 1);
		screens[2].setItem(1, 1, backMessage, null, 0);
		if (linked) screens[2].setSoftKey(24, 0);
		// Over the limit the back screen offers only exit (6). Otherwise 5 lets the user continue.
		if (plays > maxPlays) screens[2].setSoftKey(6, 1);
		else screens[2].setSoftKey(5, 1);
		screens[2].setSize(Strings.getScreenWidth(), Strings.getScreenHeight());
	}

	public final void tick(int time)
	{
		// A zero timeout disables this. Once elapsed passes timeout, state moves to screen 1 and
		// lifecycle event 5 is raised.
		if (counting && timeout != 0)
		{
			elapsed += time;
			if (elapsed > timeout)
			{
				state = 1;
				counting = false;
				GameMidlet.getInstance().onLifecycle(5);
			}
		}
	}

	public final String getTitle()
	{
		if (!enabled) return null;
		return Strings.getText(51);
	}

	public final int getKeyCount()
	{
		if (enabled) return 4;
		return 2;
	}
}
