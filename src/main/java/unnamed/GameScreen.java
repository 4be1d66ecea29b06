/*
 * Runs the game on a full-screen canvas, where a background thread steps the active screen,
 * repaints it and sleeps to hold a fixed frame time. The byte state decides which of the logo
 * screen, menu stage or game scene receives update, paint and key calls; state 0 sends nothing
 * anywhere. The constructor loads the text configuration and key codes, and start must then run to
 * build the message renderer, show the logo, read the saved unlock flag and launch the loop.
 * showMenu, startBattle and continueGame swap the screen objects, playMusic keeps a single
 * MidiPlayer, and the unlock flag is kept as one byte in the "active" record store.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.dranefen.main.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Screen selector used by paint, updateScreen and the key handlers: 0 dispatches nothing, 1 is
     * the logo, 2 the menu stage and 3 the game scene.
     */
    public byte state;
    /**
     * Target frame length in milliseconds; run sleeps away whatever part of it a tick and repaint
     * did not use.
     */
    public int frameDelay = 50;
    public Thread gameThread;
    /**
     * Volatile because hideNotify and showNotify change it from the UI side while the game thread
     * reads it on every pass of its inner loop.
     */
    public volatile boolean paused = false;
    public boolean running = true;
    public MidiPlayer music;
    public Image loadingBar, phaseBar;
    public short loadingBarWidth, phaseBarWidth;
    public short barX, barY;
    public short barMargin, phaseOffsetY;
    public int frameCounter;
    public GameStage menuScreen;
    public LogoScreen logoScreen;
    public GameScene gameScene;
    /**
     * Set in the constructor so other classes can reach the single canvas, for example ShopScreen
     * calling into gameScene.
     */
    public static GameScreen instance;
    public boolean musicOn;
    public MessageScreen renderer;
    public boolean unlocked;

    public GameScreen() {
        instance = this;
        // loadConfig fills ActionMapper.keyCodes here, and start depends on that because it reads
        // indices 5 and 6 for the renderer.
        loadConfig();
        state = 0;
        frameCounter = 0;
    }

    public final void start() {
        // The message renderer is given the two soft-key codes from the loaded keyset and the
        // fixed 240x320 screen size that the drawing code in this class also uses.
        renderer = new MessageScreen(
                GameMIDlet.instance, this,
                ActionMapper.keyCodes[5], ActionMapper.keyCodes[6],
                240, 320);
        initLogo();
        // loadProgress opens the store without creating it, so it runs only when the "active"
        // store already exists.
        if (GameUtil.recordExists("active")) {
            loadProgress();
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void initLoadingBar() {
        loadingBar = GameUtil.loadImage("/frame/loading.png");
        phaseBar = GameUtil.loadImage("/frame/phase.png");
        loadingBarWidth = (short) loadingBar.getWidth();
        phaseBarWidth = (short) phaseBar.getWidth();
        barMargin = (short) 25;
        phaseOffsetY = (short) 3;
        // Centres the bar, which is two end caps plus three middle segments; with a 30-pixel cap
        // and 40-pixel segment, (240 - 60 - 120) >> 1 gives 30.
        barX = (short) ((240 - 2 * loadingBarWidth - 3 * phaseBarWidth) >> 1);
        barY = (short) 160;
    }

    // ================= 文本配置加载 =================
    private static void loadConfig() {
        String data = Collision.readResourceText("/txt/config.txt");
        // 读取配置值
        GameMIDlet.instance.moto = Collision.getByte(data, "moto") == 1;
        // Each flag is true only when its key in config.txt holds the value 1; any other value
        // leaves it false.
        GameMIDlet.instance.largeBackground = Collision.getByte(data, "useBackLayerCache") == 1;
        // 读取键盘配置
        ActionMapper.keyCodes = Collision.getShorts(data, "keyset");
        GameUtil.log("moto = " + GameMIDlet.instance.moto);
        for (int i = 0; i < ActionMapper.keyCodes.length; i++) {
            GameUtil.log("keyValue = " + ActionMapper.keyCodes[i]);
        }
    }

    // ================= 绘制 =================
    public final void paint(Graphics g) {
        g.setFont(Collision.defaultFont);
        // State 0 returns right after the font is set, so nothing is drawn while screens are being
        // replaced.
        switch (state) {
            case 0:
                return;
            case 1:
                logoScreen.paint(g);
                break;
            case 2:
                menuScreen.paint(g);
                break;
            case 3:
                gameScene.render(g);
                break;
        }
    }

    // ================= 逻辑更新 =================
    private synchronized void updateScreen() {
        switch (state) {
            case 0:
                return;
            case 1:
                logoScreen.tick();
                break;
            case 2:
                menuScreen.update();
                break;
            case 3:
                gameScene.update();
                break;
        }
    }

    // ================= 输入 =================
    public final synchronized void keyPressed(int keyCode) {
        // The mapped action is only logged; each screen gets the raw key code and maps it again
        // itself.
        int action = ActionMapper.mapKey(keyCode);
        GameUtil.log("gameAction = " + action);
        switch (state) {
            case 0:
                return;
            case 1:
                logoScreen.handleKey(keyCode);
                break;
            case 2:
                menuScreen.keyPressed(keyCode);
                break;
            case 3:
                gameScene.onKeyPressed(keyCode);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        switch (state) {
            case 0:
                return;
            case 1:
                break;
            case 2:
                break;
            case 3:
                gameScene.onKeyReleased(keyCode);
        }
    }

    /**
     * Only the game scene takes touch input; in the other states the pointer is ignored.
     */
    public final void pointerPressed(int x, int y) {
        if (state == 3) {
            gameScene.setPointer(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        // 空实现
    }

    // ================= 线程循环 =================
    public final void run() {
        while (running) {
            // The inner loop leaves while paused is set, and the outer loop stays running, so no
            // frames are stepped until showNotify clears the flag.
            while (!paused) {
                frameCounter++;
                // Wraps back to 0 after 32767, which keeps the count inside the short range.
                if (frameCounter > 32767) {
                    frameCounter = 0;
                }
                long startTime = System.currentTimeMillis();
                updateScreen();
                repaint();
                // Waits for the queued paint to finish, so the frame time measured next includes
                // drawing.
                serviceRepaints();
                long elapsedTime = System.currentTimeMillis() - startTime;
                // If the update and paint took 20 ms against the 50 ms delay, the thread sleeps 30
                // ms; a frame slower than the delay gets no sleep.
                if (elapsedTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsedTime);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    // ================= 状态切换 =================
    private void initLogo() {
        initLoadingBar();
        logoScreen = new LogoScreen();
        // The logo screen only starts taking ticks, paints and keys once state becomes 1.
        state = 1;
    }

    public final void showMenu() {
        playMusic("/music/cover.mid");
        // Setting state 0 before clearing the screen fields makes the dispatch methods return
        // early instead of reaching a null screen.
        state = 0;

        logoScreen = null;
        menuScreen = null;
        gameScene = null;

        menuScreen = new GameStage();
        state = 2;
    }

    public final void startBattle() {
        // The menu music is paused before the fight, so this call needs the player that showMenu
        // created.
        music.pause();
        this.gameScene = new GameScene();
        this.state = (byte) 3;
        // restartScene runs after state is already 3; continueGame follows the same steps but
        // calls resetScene instead.
        this.gameScene.restartScene();
        // 释放菜单
        menuScreen = null;
    }

    public final void continueGame() {
        music.pause();
        this.gameScene = new GameScene();
        this.state = (byte) 3;
        this.gameScene.resetScene();
        // 释放菜单
        menuScreen = null;
    }

    // ================= UI 加载 =================
    public final void paintLoading(Graphics g, int progress, int total) {
        // Draws at the stored barX and barY and then sets both back to their layout values, so the
        // next call starts from the centred position.
        int x = barX;
        short y = barY;
        barX = (short) ((240 - 2 * loadingBarWidth - 3 * phaseBarWidth) >> 1);
        barY = (short) 160;
        g.setColor(0x122a4f);
        g.fillRect(0, 0, 240, 320);

        GameUtil.drawGradient(g, 0x122a4f, 0x2765c0, 240, 160, 0, 0, 2);
        GameUtil.drawGradient(g, 0x2765c0, 0x122a4f, 240, 160, 0, 160, 2);

        // 绘制加载条
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                g.drawImage(loadingBar, x, y, Graphics.TOP | Graphics.LEFT);
                x += loadingBarWidth;
            }
            else if (i == 4) {
                // The right cap reuses the loading image, drawn through drawImageRegion with
                // transform argument 2 rather than from a separate image.
                Collision.drawImageRegion(g, loadingBar, 0, 0, loadingBarWidth, loadingBar.getHeight(), 2, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(phaseBar, x, y + phaseOffsetY, Graphics.TOP | Graphics.LEFT);
                x += phaseBarWidth;
            }
        }

        // 绘制进度条
        GameUtil.drawGradient(g, 0xcdf8ff, 0x009bb5, (barMargin * 3 / 2 + phaseBarWidth * 3) * progress / total, 6, barX + barMargin, barY + 2 + phaseOffsetY, 2);
    }

    // ================= 音乐 =================
    public final void playMusic(String fileName) {

        // The previous player is released before the new one is created, so only one MIDI player
        // exists at a time.
        if (this.music != null) {
            this.music.release();
            this.music = null;
        }
        this.music = new MidiPlayer(fileName, "audio/midi", -1);
        // A new track starts playing only when musicOn is set; otherwise it is created in a paused
        // state so resumeMusic can start it later.
        if (this.musicOn) {
            this.music.play();
        }
        else {
            this.music.pause();
        }
    }

    public final void pauseMusic() {
        if (this.music != null) {
            this.music.pause();
        }
    }

    public final void resumeMusic() {
        if (this.music != null) {
            this.music.resume();
        }
    }

    public final void showNotify() {
        this.paused = false;
        resumeMusic();
    }

    public final void hideNotify() {
        // Canvas lifecycle callback: stops frame stepping and music while the canvas is hidden;
        // showNotify undoes both.
        this.paused = true;
        pauseMusic();
    }

    public final void resumeMenu() {
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        // Puts the canvas back on the display and, if the menu is showing, sets the stage to state
        // 1 with input locked and sliding on.
        if (state == 2) {
            menuScreen.state = 1;
            menuScreen.isInputLocked = true;
            menuScreen.isSliding = true;
        }
    }

    public final void onSuccess() {
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        System.out.println("success");
        // Acts only from the menu: it resets the menu, starts the battle, then records the unlock
        // and writes it to storage.
        if (state == 2) {
            System.out.println("success");
            menuScreen.state = 0;
            menuScreen.releaseBattle();
            instance.startBattle();
            this.unlocked = true;
            saveProgress();
        }
    }

    private boolean saveProgress() {
        RecordStore recordStore = null;
        try {
            // 重建记录库，只保存一条记录
            recordStore = RecordStore.openRecordStore("active", true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("active");
            recordStore = RecordStore.openRecordStore("active", true);
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bas);
        try {
            // The stored record is one byte: 1 when unlocked, 0 when not.
            data.writeByte(this.unlocked ? 1 : 0);
            byte[] msg = bas.toByteArray();
            // Returns true only after the record is added and the store closed; any exception
            // falls through to return false.
            recordStore.addRecord(msg, 0, msg.length);
            recordStore.closeRecordStore();
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void loadProgress() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        byte[] msg = null;
        try {
            // Reads the first record the enumeration returns, which is the single byte
            // saveProgress writes.
            recordStore = RecordStore.openRecordStore("active", false);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                msg = recordStore.getRecord(recordEnum.nextRecordId());
            }
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        // An empty or missing record leaves unlocked at its current value; otherwise only a stored
        // 1 sets it.
        if (msg != null && msg.length > 0) {
            ByteReader data = new ByteReader(msg);
            this.unlocked = data.readByte() == 1;
        }
    }
}
