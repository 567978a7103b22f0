import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class AClosure extends Thread {
	private final GameCanvas canvas;
	public int taskId = -1;
	public int arg = -1;

	public AClosure (GameCanvas canvas, int taskId) {
		this.canvas = canvas;
		this.taskId = taskId;
	}

	public AClosure (GameCanvas canvas, int taskId, int arg) {
		this.canvas = canvas;
		this.taskId = taskId;
		this.arg = arg;
		canvas.touchX = GameCanvas.getScrollPos(canvas);
		// scroll height of the target screen
		switch (arg) {
			case 3:
				canvas.touchY = GameCanvas.getTitleHeight();
			break;
			case 4:
				canvas.touchY = GameCanvas.helpFieldHeight;
			break;
			case 5:
				canvas.touchY = GameCanvas.helpFieldHeight;
			break;
			case 6:
				canvas.touchY = GameCanvas.getOptionsWidth();
			break;
			case 12:
				canvas.touchY = 111;
			break;
			case 89:
				canvas.touchY = GameCanvas.getEndHeight();
			break;
		}
	}

	public final synchronized void run() {
		try {
			switch (this.taskId) {
				case 0: // finish start-up after a short delay
					sleep(GameCanvas.getFrameDelay());
					GameCanvas.startGame(canvas, true);
					if (GameCanvas.isLoadingDone(canvas) && !GameCanvas.isMenuShown(canvas)) {
						GameCanvas.setVersion(-1);
						GameCanvas.initGame(canvas);
					}
					canvas.repaint();
				return;
				case 1: // load resources
					canvas.startMusic();
					try {
						GameCanvas.setBrandLogo(canvas, Image.createImage("/brand_logo.png"));
					} catch (IOException e) {
						e.printStackTrace();
						GameCanvas.showError(canvas, "Can't load brand logo.");
						return;
					}
					canvas.repaint();
					try {
						GameCanvas.setArrowImage(canvas, Image.createImage("/arrows.png"));
					} catch (IOException e) {
						// missing arrows are not fatal
						e.printStackTrace();
					}
					canvas.textTable = canvas.loadStrings();
					canvas.loadTexts();
					new AClosure(canvas, 0).start();
					try {
						GameCanvas.setTitleImage(canvas, Image.createImage("/title.png"));
					} catch (IOException e) {
						e.printStackTrace();
						GameCanvas.showError(canvas, "Can't load game logo.");
						return;
					}
					canvas.repaint();
					if (GameCanvas.isLoadingDone(canvas) && GameCanvas.isMenuShown(canvas)) {
						GameCanvas.setVersion(-1);
						GameCanvas.initGame(canvas);
					}
					try {
						GameCanvas.setLoadProgress(canvas, 10);
						canvas.repaint();
						canvas.loadScenario();
						GameCanvas.setFrameVisits(canvas, new int[GameCanvas.getFrames(canvas).size()]);
						GameCanvas.setLoadProgress(canvas, 35);
						canvas.repaint();
						GameCanvas.setHeadsImage(canvas, Image.createImage("/heads.png"));
						GameCanvas.setLoadProgress(canvas, 40);
						canvas.repaint();
						GameCanvas.setIconsImage(canvas, Image.createImage("/icons_main.png"));
						GameCanvas.setLoadProgress(canvas, 45);
						canvas.repaint();
						GameCanvas.setSmallIconsImage(canvas, Image.createImage("/icons_main_small.png"));
						GameCanvas.setLoadProgress(canvas, 46);
						canvas.repaint();
						GameCanvas.setLoadProgress(canvas, 55);
						canvas.repaint();
						GameCanvas.setZbImage(canvas, Image.createImage("/Zb.png"));
						GameCanvas.setLoadProgress(canvas, 65);
						canvas.repaint();
						GameCanvas.setHudImage(canvas, Image.createImage("/hud.png"));
						GameCanvas.setLoadProgress(canvas, 70);
						canvas.repaint();
						sleep(500);
						GameCanvas.setLoadProgress(canvas, 99);
						canvas.repaint();
						sleep(500);
					} catch (IOException e) {
						e.printStackTrace();
						GameCanvas.showError(canvas, new StringBuffer().append("error loading resources at ").append(GameCanvas.getLoadStep(canvas)).append(".#").append(e.getMessage()).toString());
						return;
					}
					GameCanvas.setLoadProgress(canvas, 100);
					new AClosure(canvas, 7).start();
					canvas.repaint();
				return;
				case 2: // scroll in
					scrollIn();
				return;
				case 3: // scroll out
					scrollOut();
				return;
				case 4: // switch to the screen given by arg
					if (GameCanvas.busy) return;
					GameCanvas.busy = true;
					if (GameCanvas.getScreen() == 3 || GameCanvas.getScreen() == 4 || GameCanvas.getScreen() == 5 || GameCanvas.getScreen() == 6 || GameCanvas.getScreen() == 12 || GameCanvas.getScreen() == 89) {
						scrollOut();
					}
					if (GameCanvas.getScreen() == 12) {
						GameCanvas.clearGmgImages(canvas, null);
						if (GameCanvas.getGmgDescriptions(canvas) != null) {
							for (int o = 0; o < GameCanvas.getGmgDescriptions(canvas).length; o++) GameCanvas.getGmgDescriptions(canvas)[o] = null;
							GameCanvas.setGmgDescriptions(canvas, (Image[]) null);
						}
						System.gc();
					}
					GameCanvas.setVersion(arg);
					canvas.repaint();
					if (GameCanvas.getPendingFrame(canvas) >= 0) {
						GameCanvas.setArrowImage(canvas, GameCanvas.getGmgFrame(canvas, GameCanvas.getPendingFrame(canvas)));
						GameCanvas.setPendingFrame(canvas, -1);
					}
					GameCanvas.setMenuItemsArray(canvas, new int[GameCanvas.getMenuMeta(canvas).length][]);
					GameCanvas.setMenuSubtextsArray(canvas, new int[GameCanvas.getMenuMeta(canvas).length][]);
					int[][] d;
					for (int p = 0; p < GameCanvas.getMenuMeta(canvas).length; p++) {
						if ((d = GameCanvas.getBoldFont(canvas).wrapLines(GameCanvas.getMenuMeta(canvas)[p], 176-GameCanvas.getArrowOffsetX()*2 - GameCanvas.getArrowStep()*2 - GameCanvas.getArrowImage(canvas).getWidth()-4, GameCanvas.getMenuLeft(canvas), GameCanvas.getMenuTop(canvas))).length == 1) {
							GameCanvas.getMenuItems(canvas)[p] = d[0];
							GameCanvas.getMenuSubtexts(canvas)[p] = null;
						} else {
							GameCanvas.getMenuItems(canvas)[p] = d[0];
							GameCanvas.getMenuSubtexts(canvas)[p] = d[1];
						}
					}
					GameCanvas.setMenuMetaRef(canvas, GameCanvas.getMenuMeta(canvas));
					GameCanvas.setSlideFrame(canvas, GameCanvas.getSelectedFrame(canvas));
					GameCanvas.setMenuLeft(canvas, GameCanvas.getMenuSpeedX(canvas));
					if (arg == 3 || GameCanvas.getScreen() == 4 || GameCanvas.getScreen() == 5 || GameCanvas.getScreen() == 6 || GameCanvas.getScreen() == 12 || GameCanvas.getScreen() == 89) {
						scrollIn();
					}
					if ((arg == 3 || arg == 5 || GameCanvas.getScreen() == 12 || arg == 6) && !GameCanvas.repeatBlocked) {
						new AClosure(canvas, 5).start();
					}
					GameCanvas.busy = false;
				return;
				case 5: // menu animation loop
					if (GameCanvas.repeatBlocked) break;
					GameCanvas.repeatBlocked = true;
					GameCanvas.setMenuTop(canvas, GameCanvas.getMenuWidth());
					GameCanvas.setMenuIndex(canvas, 0);
					GameCanvas.exiting = false;
					while (!GameCanvas.exiting) {
						int v = 1;
						if (GameCanvas.getScreen() == 3 && (GameCanvas.getSlidePos(canvas) != GameCanvas.getSlideTarget(canvas) || GameCanvas.getSlideVel(canvas) != 0)) {
							if (GameCanvas.getSlidePos(canvas) != GameCanvas.getSlideTarget(canvas)) {
								v = (GameCanvas.getSlidePos(canvas) - GameCanvas.getSlideTarget(canvas))/Math.abs(GameCanvas.getSlidePos(canvas) - GameCanvas.getSlideTarget(canvas));
							}  else {
								if (GameCanvas.getSlideVel(canvas) != 0) {
									v= -GameCanvas.getSlideVel(canvas)/Math.abs(GameCanvas.getSlideVel(canvas));
								}
							}
							int step = v * Math.max(Math.abs(((GameCanvas.getSlidePos(canvas) - GameCanvas.getSlideTarget(canvas))*(GameCanvas.getMenuIconWidth() + GameCanvas.getSlideAccel(canvas)) - GameCanvas.getSlideVel(canvas))/GameCanvas.getMenuSpeed()), GameCanvas.getMenuSpeedMin());
							GameCanvas.setSlidePos(canvas, step);
							if (Math.abs(GameCanvas.getSlideVel(canvas)) >= Math.abs(GameCanvas.getMenuIconWidth() + GameCanvas.getSlideAccel(canvas))) {
								GameCanvas.setSlideTarget(canvas, GameCanvas.getSlideVel(canvas) / (GameCanvas.getMenuIconWidth() + GameCanvas.getSlideAccel(canvas)));
								GameCanvas.setSlideVel(canvas, GameCanvas.getSlideVel(canvas) / (GameCanvas.getMenuIconWidth() + GameCanvas.getSlideAccel(canvas)) * (GameCanvas.getMenuIconWidth() + GameCanvas.getSlideAccel(canvas)));
								if (GameCanvas.getSlideTarget(canvas) == GameCanvas.getSlidePos(canvas)) {
									GameCanvas.setSlideFrame(canvas, GameCanvas.getFrameIndex(GameCanvas.getSlideTarget(canvas), GameCanvas.getMenuItems(canvas).length));
									GameCanvas.getGmgFrame(canvas, GameCanvas.getSlideTarget(canvas));
									GameCanvas.setSlideAccel(canvas, 0);
								}
							} else {
								if (GameCanvas.getSlideTarget(canvas) == GameCanvas.getSlidePos(canvas) && GameCanvas.getSlideVel(canvas) * v > 0) {
									GameCanvas.setSlideAccel(canvas, 0);
								}
							}
						}
						GameCanvas.setStarX(canvas, GameCanvas.getStarX(canvas));
						GameCanvas.setStarY(canvas, GameCanvas.getStarY(canvas));
						if (GameCanvas.getBounceX(canvas) <= 0 || GameCanvas.getBounceX(canvas) >= GameCanvas.getArrowOffsetX()) {
							GameCanvas.setMenuTop(canvas, -GameCanvas.getStarX(canvas));
							GameCanvas.setBounceX(canvas, -GameCanvas.getStarY(canvas));
						}
						canvas.repaint();
						GameCanvas.setSpin(canvas, GameCanvas.getSpin(canvas));
						if (GameCanvas.getScrollX(canvas) > GameCanvas.getViewWidth(canvas)/2 + GameCanvas.getScrollOffset(canvas)*GameCanvas.getMediumFont(canvas).charWidth) {
							GameCanvas.setScrollX(canvas, -GameCanvas.getViewWidth(canvas)/2 - GameCanvas.getMediumFont(canvas).charWidth * 4);
						}
						sleep(GameCanvas.getAnimOpenSpeed());
					}
					GameCanvas.repeatBlocked = false;
					GameCanvas.exiting = false;
				return;
				case 6: // game loop
					System.out.println("OP_GAME started");
					GameCanvas.inGame = false;
					while (!GameCanvas.inGame) {
						if (GameCanvas.getPlayState(canvas) != 2 && GameCanvas.getPlayState(canvas) != 3) {
							updateBounce();
						} else {
							sweepArrow();
						}
					}
					GameCanvas.inGame = false;
					System.out.println("    OP_GAME stopped");
				return;
				case 7: // blink the loading prompt
					GameCanvas.pendingStart = true;
					while (!GameCanvas.gameStarted) {
						GameCanvas.pendingStart = !GameCanvas.pendingStart;
						sleep(GameCanvas.loadingDelay);
						canvas.repaint();
					}
					GameCanvas.gameStarted = false;
				return;
				case 8: // wait arg milliseconds, then wake the waiters
					synchronized (this.canvas.owner) {
						GameCanvas.delayActive = true;
						sleep(this.arg);
						GameCanvas.delayActive = false;
						this.canvas.owner.notifyAll();
					}
				return;
				case 10: // resume music
					try {
						GameCanvas.musicPlayer.start();
						try {
							VolumeControl vc;
							if ((vc = (VolumeControl)GameCanvas.musicPlayer.getControl("VolumeControl")) != null){
								vc.setLevel(GameCanvas.volumeLevel * 10);
							}
						} catch (Exception e) {}
					} catch (Exception e) {
						GameCanvas.musicPlayer.close();
						System.gc();
						canvas.startMusic();
						try {
							GameCanvas.musicPlayer.start();
							VolumeControl vc;
							if ((vc = (VolumeControl)GameCanvas.musicPlayer.getControl("VolumeControl")) != null){
								vc.setLevel(GameCanvas.volumeLevel * 10);
							}
						} catch (MediaException e1) {}
					}
				return;
				case 11: // pause music
					try {
						GameCanvas.musicPlayer.stop();
					} catch (Exception e) {}
				return;
				case 99: // exit
					scrollOut();
					sleep(200);
					GameCanvas.setVersion(-1);
					Main.currentMidlet.destroyApp(false);
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void scrollIn () throws InterruptedException {
		while (GameCanvas.getScrollPos(canvas) < this.canvas.touchY) {
			GameCanvas.setScrollStepIn(canvas, Math.max(this.canvas.touchY / GameCanvas.getAnimCloseSpeed(), GameCanvas.getAnimMinSpeed()));
			GameCanvas.setScrollPos(canvas, Math.min(GameCanvas.getScrollPos(canvas), this.canvas.touchY));
			canvas.repaint();
			sleep(GameCanvas.getAnimOpenSpeed());
		}
	}

	private void scrollOut () throws InterruptedException {
		if (this.canvas.touchY < 0) this.canvas.touchY = GameCanvas.getScrollPos(canvas);
		while (GameCanvas.getScrollPos(canvas) > 0) {
			GameCanvas.setScrollStepOut(canvas, (this.canvas.touchX / GameCanvas.getAnimBase()));
			GameCanvas.setScrollPos(canvas, Math.max(GameCanvas.getScrollPos(canvas), 0));
			canvas.repaint();
			sleep(GameCanvas.getAnimOpenSpeed());
		}
	}
	
	private void updateBounce () throws InterruptedException {
		if (GameCanvas.getMotionState(canvas) == 1) {
			GameCanvas.setMotionState(canvas, GameCanvas.getVelX(canvas));
			if (GameCanvas.getVelY(canvas) <= GameCanvas.colorLight) {
				GameCanvas.setVelX(canvas, GameCanvas.colorLight);
				GameCanvas.setVelY(canvas, -GameCanvas.getVelX(canvas));
			}
			if (GameCanvas.getVelY(canvas) >= GameCanvas.colorWhite) {
				GameCanvas.setVelX(canvas, GameCanvas.colorWhite);
				GameCanvas.setVelY(canvas, -GameCanvas.getVelX(canvas));
			}
			GameCanvas.setWobble(canvas, GameCanvas.getWobble(canvas));
			if (GameCanvas.getTextPos(canvas) < 0) {
				GameCanvas.setTextPos(canvas, 0);
				GameCanvas.setTextVel(canvas, -GameCanvas.getWobble(canvas));
			}
			if (GameCanvas.getTextPos(canvas) > GameCanvas.getAnimInterval()) {
				GameCanvas.setTextPos(canvas, GameCanvas.getAnimInterval());
				GameCanvas.setTextVel(canvas, -GameCanvas.getWobble(canvas));
			}
			canvas.repaint();
		} else {
			if (GameCanvas.getPlayState(canvas) == 2) return;
			if (GameCanvas.getPlayState(canvas) == 3) return;
		}
		sleep(GameCanvas.getAnimOpenSpeed());
	}

	private void sweepArrow () throws InterruptedException {
		int i;
		if ((i = (int)(System.currentTimeMillis() % GameCanvas.getArcadeArrowStep() * (GameCanvas.getArcadeArrowSize() << 1 << 1) / GameCanvas.getArcadeArrowStep())) > GameCanvas.getArcadeArrowSize() << 1) {
			i = (GameCanvas.getArcadeArrowSize() << 1 << 1) - i;
		}
		GameCanvas.setArcadeArrowPos(canvas, i - GameCanvas.getArcadeArrowSize());
		canvas.repaint();
		sleep(GameCanvas.getArcadeArrowSpeed());
		yield();
	}
}
