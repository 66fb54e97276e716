import java.lang.reflect.Field;
import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class HdShotTest
{
    static int field(String name) {
        try { Field f = SceneController.class.getDeclaredField(name); f.setAccessible(true); return f.getInt(Emulator.game.scenes); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
    static void at(int n) throws Exception {
        Emulator.until(() -> field("current") == n && field("mode") == 0 && SceneController.pendingTarget == -1, 20000);
        Emulator.frames(3);
    }
    static void shot(String name) throws Exception {
        final Image img = Image.createImage(240, 320);
        Emulator.onGameThread(() -> { Graphics g = img.getGraphics(); Emulator.game.render(g); });
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        ImageIO.write(b, "png", new File("/tmp/shots/" + name + ".png"));
    }
    @Test
    public void shots() throws Exception {
        String trial = System.getenv("TRIAL");
        if (trial != null) Emulator.start("DCW-16: 1"); else Emulator.start("DCW-10", "DCW-16: 1");
        for (int i = 0; i < 40 && !Sound.ready; i++) Emulator.key(-6);
        Emulator.until(() -> SplashScreen.finished, 20000);
        Emulator.until(() -> field("current") == 24, 20000);
        shot("24");
        while (field("current") != 24 + 1) Emulator.frames(1);
        Emulator.frames(10); shot("25");
        while (field("current") == 25) { if (field("mode") == 0) Emulator.key(-5); else Emulator.frames(1); }
        if (trial != null) { at(28); shot("28"); Emulator.key(-6); at(0); shot("0t"); Emulator.onGameThread(() -> {}); java.lang.reflect.Field nf = SceneController.class.getDeclaredField("node"); nf.setAccessible(true); Panel m = (Panel) nf.get(Emulator.game.scenes); Emulator.onGameThread(() -> m.setSelected(0)); Emulator.key(53); at(30); shot("30"); Emulator.key(-7); at(0); shot("0t2"); Emulator.key(56); Emulator.key(53); at(3); shot("3t"); return; }
        at(0); shot("0");
        for (int k : new int[]{57, 50, 55, 55}) Emulator.key(k);
        shot("0popup"); GameScreen3.musicMuted = false;
        Emulator.frames(150);
        Emulator.key(56); Emulator.key(56); Emulator.key(53); at(4); shot("4");
        Emulator.key(53); Emulator.frames(3); shot("4b");
        Emulator.key(56); Emulator.key(53); at(23); shot("23");
        Emulator.key(-7); at(4); Emulator.key(-7); at(0);
        Emulator.key(56); Emulator.key(56); shot("0b"); Emulator.key(53); at(7); shot("7");
        for (int i = 0; i < 30; i++) Emulator.key(56);
        shot("7b"); Emulator.key(-7); at(0);
        Emulator.key(56); Emulator.key(53); at(8); shot("8"); Emulator.key(-7); at(0);
        Emulator.key(50); Emulator.key(50); Emulator.key(50); Emulator.key(50); shot("0c");
        Emulator.key(53); Emulator.frames(5); System.out.println("after new game: " + field("current"));
        at(2); shot("2"); Emulator.key(56); Emulator.key(53); at(38); shot("38"); System.out.println("lastScore " + GameScreen3.lastScore);
        Emulator.key(53); at(40); shot("40");
        Emulator.key(53); Emulator.until(() -> field("current") == 31, 20000); shot("load"); at(31); Emulator.frames(30); shot("31");
        shot("31x"); java.lang.reflect.Method ar = SceneController.class.getDeclaredMethod("applyResult", int.class); ar.setAccessible(true);
        Emulator.onGameThread(() -> { try { ar.invoke(Emulator.game.scenes, 9); } catch (Exception e) { throw new RuntimeException(e); } }); at(10); shot("10");
        Emulator.key(-7); at(31); shot("31b"); Emulator.onGameThread(() -> { try { ar.invoke(Emulator.game.scenes, 9); } catch (Exception e) { throw new RuntimeException(e); } });
        Emulator.key(-7); at(10); Emulator.key(56); Emulator.key(56); Emulator.key(56); Emulator.key(53); at(0); shot("0d");
    }
}
