/*
 * MIDlet entry point that publishes itself through the static instance in the constructor. On the
 * first startApp it builds the GameScreen, makes it the current Display and starts it. After that,
 * pauseApp and startApp only switch the screen's paused flag and stop or resume its music.
 */
package com.dranefen.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;
    public Display display;//当前显示的窗口信息
    public GameScreen screen;
    public boolean ready = false;
    public boolean active = false;
    public boolean loaded = false;
    public static boolean enabled = false;
    public boolean moto;//软键左右互换
    public boolean largeBackground;//背景层整图缓存
    public boolean debug;//调试输出

    public GameMIDlet() {
	instance = this;
    }

    public final void exit() {
	try {
	    notifyDestroyed();
	} catch (RuntimeException e) {
	    e.printStackTrace();
	}
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void pauseApp() {
	screen.paused = true;
	screen.pauseMusic();
    }

    public final void startApp() throws MIDletStateChangeException {
	// Only the first start creates the screen. A resume after pauseApp skips straight to
	// unpausing.
	if (screen == null) {//初始化屏幕
	    screen = new GameScreen();
	    display = Display.getDisplay(this);
	    display.setCurrent(screen);
	    screen.start();
	}
	screen.paused = false;
	screen.resumeMusic();
    }
}
