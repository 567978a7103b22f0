/*
 * Runs one background job per thread against a shared GameCanvas, chosen by taskId in run:
 * start-up loading, opening and closing the menu panel, switching screens, the menu animation
 * loop, the game loop, the blinking prompt, a timed wait, music resume and pause, and exit. The
 * constructor that takes arg also records the panel's start height and the target height for the
 * next screen, which scrollIn and scrollOut then read from the canvas. The long-running loops are
 * stopped only through static flags on GameCanvas (exiting, gameLoopStopped, gameStarted) that
 * other code sets, and animating and menuMoving keep a second switch or menu loop from starting.
 * Task 1 starts task 0 and task 7 as new threads of their own.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class AClosure extends Thread {
	private final GameCanvas canvas;
	/**
	 * Selects the branch in run; a value with no matching case makes the thread end without doing
	 * anything. arg is the target screen for task 4 and the sleep time in milliseconds for task 8.
	 */
	public int taskId = -1;
	public int arg = -1;

	/**
	 * Leaves arg at -1 and does not touch the canvas scroll heights, so scroll tasks built this
	 * way use whatever heights the last arg constructor stored.
	 */
	public AClosure (GameCanvas canvas, int taskId) {
		this.canvas = canvas;
		this.taskId = taskId;
	}

	public AClosure (GameCanvas canvas, int taskId, int arg) {
		this.canvas = canvas;
		this.taskId = taskId;
		this.arg = arg;
		// The start height fixes the closing step in scrollOut: with a start height of 120 and a
		// closing speed of 6, each frame removes 20 pixels.
		canvas.scrollStartHeight = GameCanvas.getMenuAnimHeight(canvas);
		// scroll height of the target screen
		switch (arg) {
			case 3:
				canvas.scrollTargetHeight = GameCanvas.getMenuFieldHeight();
			break;
			case 4:
				canvas.scrollTargetHeight = GameCanvas.helpFieldHeight;
			break;
			case 5:
				canvas.scrollTargetHeight = GameCanvas.helpFieldHeight;
			break;
			case 6:
				canvas.scrollTargetHeight = GameCanvas.getOptionsFieldHeight();
			break;
			case 12:
				canvas.scrollTargetHeight = 111;
			break;
			case 89:
				canvas.scrollTargetHeight = GameCanvas.getFinishFieldHeight();
			break;
		}
	}

	public final synchronized void run() {
		try {
			switch (this.taskId) {
				case 0: // finish start-up after a short delay
					// The more-games call is made here only when the logo is not disabled; task 1
					// makes it after the title image when the logo is disabled, so at most one of
					// the two branches fires.
					sleep(GameCanvas.getStartDelay());
					GameCanvas.setLoadingDone(canvas, true);
					if (GameCanvas.getShowAtStartup(canvas) && !GameCanvas.getDisableLogo(canvas) && GameCanvas.getCurrentScreen() != 99) {
						GameCanvas.setCurrentScreen(-1);
						GameCanvas.callShowMoreGames(canvas);
					}
					canvas.repaint();
				return;
				case 1: // load resources
					canvas.initMusic();
					try {
						// A missing brand logo or title image stops loading with an error, while
						// missing arrows only print a trace.
						GameCanvas.setSplashImage(canvas, Image.createImage("/brand_logo.png"));
					} catch (IOException e) {
						e.printStackTrace();
						GameCanvas.callShowError(canvas, "Can't load brand logo.");
						return;
					}
					canvas.repaint();
					try {
						GameCanvas.setArrowImage(canvas, Image.createImage("/arrows.png"));
					} catch (IOException e) {
						// missing arrows are not fatal
						e.printStackTrace();
					}
					canvas.textTable = canvas.readTextTable();
					canvas.loadResources();
					// Started only after the text table and resources exist, so the start-up delay
					// runs alongside the rest of the loading.
					new AClosure(canvas, 0).start();
					try {
						GameCanvas.setTitleImage(canvas, Image.createImage("/title.png"));
					} catch (IOException e) {
						e.printStackTrace();
						GameCanvas.callShowError(canvas, "Can't load game logo.");
						return;
					}
					canvas.repaint();
					if (GameCanvas.getShowAtStartup(canvas) && GameCanvas.getDisableLogo(canvas) && GameCanvas.getCurrentScreen() != 99) {
						GameCanvas.setCurrentScreen(-1);
						GameCanvas.callShowMoreGames(canvas);
					}
					try {
						GameCanvas.setLoadingProgress(canvas, 10);
						canvas.repaint();
						canvas.loadScenario();
						// The visit counters are sized from the frame list, so this must follow
						// loadScenario.
						GameCanvas.setFrameVisits(canvas, new int[GameCanvas.getFrames(canvas).size()]);
						GameCanvas.setLoadingProgress(canvas, 35);
						canvas.repaint();
						GameCanvas.setHeadsImage(canvas, Image.createImage("/heads.png"));
						GameCanvas.setLoadingProgress(canvas, 40);
						canvas.repaint();
						GameCanvas.setMenuIconsImage(canvas, Image.createImage("/icons_main.png"));
						GameCanvas.setLoadingProgress(canvas, 45);
						canvas.repaint();
						GameCanvas.setMenuSmallIconsImage(canvas, Image.createImage("/icons_main_small.png"));
						GameCanvas.setLoadingProgress(canvas, 46);
						canvas.repaint();
						GameCanvas.setLoadingProgress(canvas, 55);
						canvas.repaint();
						GameCanvas.setOverlayImage(canvas, Image.createImage("/Zb.png"));
						GameCanvas.setLoadingProgress(canvas, 65);
						canvas.repaint();
						GameCanvas.setHudImage(canvas, Image.createImage("/hud.png"));
						GameCanvas.setLoadingProgress(canvas, 70);
						canvas.repaint();
						sleep(500);
						GameCanvas.setLoadingProgress(canvas, 99);
						canvas.repaint();
						sleep(500);
					} catch (IOException e) {
						e.printStackTrace();
						// The message carries the last progress value, which shows the failing
						// step: a report at 45 means icons_main_small.png could not be loaded.
						GameCanvas.callShowError(canvas, new StringBuffer().append("error loading resources at ").append(GameCanvas.getLoadingProgress(canvas)).append(".#").append(e.getMessage()).toString());
						return;
					}
					GameCanvas.setLoadingProgress(canvas, 100);
					// The prompt blinks until something sets gameStarted.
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
					// A switch requested while another is running is dropped, not queued.
					if (GameCanvas.animating) return;
					GameCanvas.animating = true;
					if (GameCanvas.getCurrentScreen() == 3 || GameCanvas.getCurrentScreen() == 4 || GameCanvas.getCurrentScreen() == 5 || GameCanvas.getCurrentScreen() == 6 || GameCanvas.getCurrentScreen() == 12 || GameCanvas.getCurrentScreen() == 89) {
						scrollOut();
					}
					if (GameCanvas.getCurrentScreen() == 12) {
						// Each slot is nulled before the array is dropped, then a collection is
						// requested to free the image memory.
						GameCanvas.setGmgLogo(canvas, null);
						if (GameCanvas.getGmgImages(canvas) != null) {
							for (int image = 0; image < GameCanvas.getGmgImages(canvas).length; image++) GameCanvas.getGmgImages(canvas)[image] = null;
							GameCanvas.setGmgImages(canvas, null);
						}
						System.gc();
					}
					GameCanvas.setCurrentScreen(arg);
					canvas.repaint();
					if (GameCanvas.getSelectedOption(canvas) >= 0) {
						// A pending selection becomes the starting menu position, so the menu
						// opens there without scrolling; -1 marks that no selection is pending.
						GameCanvas.setMenuIndex(canvas, GameCanvas.setMenuTargetIndex(canvas, GameCanvas.getSelectedOption(canvas)));
						GameCanvas.setSelectedOption(canvas, -1);
					}
					GameCanvas.setMenuItems(canvas, new int[GameCanvas.getCurrentMenuItems(canvas).length][]);
					GameCanvas.setMenuSubtexts(canvas, new int[GameCanvas.getCurrentMenuItems(canvas).length][]);
					int[][] lines;
					for (int item = 0; item < GameCanvas.getCurrentMenuItems(canvas).length; item++) {
						// Each label is wrapped to 176 pixels less room for the arrows on both
						// sides and 4 more; the first line becomes the item and the second its
						// subtext, and any further lines are dropped.
						if ((lines = GameCanvas.getBoldFont(canvas).wrap(GameCanvas.getCurrentMenuItems(canvas)[item], 176-GameCanvas.getMenuArrowMovementSize()*2 - GameCanvas.getArrowStep()*2 - GameCanvas.getArrowImage(canvas).getWidth()-4, GameCanvas.getSpaceCode(canvas), GameCanvas.getBreakCode(canvas))).length == 1) {
							GameCanvas.getMenuItems(canvas)[item] = lines[0];
							GameCanvas.getMenuSubtexts(canvas)[item] = null;
						} else {
							GameCanvas.getMenuItems(canvas)[item] = lines[0];
							GameCanvas.getMenuSubtexts(canvas)[item] = lines[1];
						}
					}
					GameCanvas.setMenuTextsCurrent(canvas, GameCanvas.getCurrentMenuItems(canvas));
					GameCanvas.setMenuOffsets(canvas, GameCanvas.getMenuIconIndexes(canvas));
					GameCanvas.setMenuStyle(canvas, GameCanvas.getMenuState(canvas));
					if (arg == 3 || GameCanvas.getCurrentScreen() == 4 || GameCanvas.getCurrentScreen() == 5 || GameCanvas.getCurrentScreen() == 6 || GameCanvas.getCurrentScreen() == 12 || GameCanvas.getCurrentScreen() == 89) {
						scrollIn();
					}
					// The menuMoving check keeps a second animation loop from starting while one
					// already runs.
					if ((arg == 3 || arg == 5 || GameCanvas.getCurrentScreen() == 12 || arg == 6) && !GameCanvas.menuMoving) {
						new AClosure(canvas, 5).start();
					}
					GameCanvas.animating = false;
				return;
				case 5: // menu animation loop
					// break leaves the switch, so the thread ends at once when a loop is already
					// running.
					if (GameCanvas.menuMoving) break;
					GameCanvas.menuMoving = true;
					GameCanvas.setScrollTarget(canvas, GameCanvas.getMenuArrowMovementStep());
					GameCanvas.setArrowOffset(canvas, 0);
					// exiting is cleared before the loop, so a stop request made before this point
					// is lost.
					GameCanvas.exiting = false;
					while (!GameCanvas.exiting) {
						int direction = 1;
						if (GameCanvas.getCurrentScreen() == 3 && (GameCanvas.getMenuTargetIndex(canvas) != GameCanvas.getMenuIndex(canvas) || GameCanvas.getMenuScrollOffset(canvas) != 0)) {
							if (GameCanvas.getMenuTargetIndex(canvas) != GameCanvas.getMenuIndex(canvas)) {
								// direction is +1 or -1, the sign of the index gap; with no gap it
								// points against the leftover offset so the menu settles back to
								// zero.
								direction = (GameCanvas.getMenuTargetIndex(canvas) - GameCanvas.getMenuIndex(canvas))/Math.abs(GameCanvas.getMenuTargetIndex(canvas) - GameCanvas.getMenuIndex(canvas));
							}  else {
								if (GameCanvas.getMenuScrollOffset(canvas) != 0) {
									direction= -GameCanvas.getMenuScrollOffset(canvas)/Math.abs(GameCanvas.getMenuScrollOffset(canvas));
								}
							}
							// The step eases out: the remaining distance in pixels divided by the
							// menu speed, never less than the minimum speed. With a one-item gap,
							// a pitch of 40, an offset of 0 and a speed of 4, the first step is 10
							// and the next (40-10)/4 = 7.
							int step = direction * Math.max(Math.abs(((GameCanvas.getMenuTargetIndex(canvas) - GameCanvas.getMenuIndex(canvas))*(GameCanvas.getMenuIconsWidth() + GameCanvas.getMenuSpacing(canvas)) - GameCanvas.getMenuScrollOffset(canvas))/GameCanvas.getMenuSpeed()), GameCanvas.getMenuSpeedMin());
							GameCanvas.addMenuScrollOffset(canvas, step);
							// A full pitch of offset is moved into the index as whole items and
							// the offset keeps only the remainder. The index may leave the item
							// range while scrolling and is folded back by wrapIndex only when it
							// reaches the target.
							if (Math.abs(GameCanvas.getMenuScrollOffset(canvas)) >= Math.abs(GameCanvas.getMenuIconsWidth() + GameCanvas.getMenuSpacing(canvas))) {
								GameCanvas.addMenuIndex(canvas, GameCanvas.getMenuScrollOffset(canvas) / (GameCanvas.getMenuIconsWidth() + GameCanvas.getMenuSpacing(canvas)));
								GameCanvas.subtractMenuScrollOffset(canvas, GameCanvas.getMenuScrollOffset(canvas) / (GameCanvas.getMenuIconsWidth() + GameCanvas.getMenuSpacing(canvas)) * (GameCanvas.getMenuIconsWidth() + GameCanvas.getMenuSpacing(canvas)));
								if (GameCanvas.getMenuIndex(canvas) == GameCanvas.getMenuTargetIndex(canvas)) {
									GameCanvas.setMenuIndex(canvas, GameCanvas.wrapIndex(GameCanvas.getMenuIndex(canvas), GameCanvas.getMenuItems(canvas).length));
									GameCanvas.setMenuTargetIndex(canvas, GameCanvas.getMenuIndex(canvas));
									GameCanvas.setMenuScrollOffset(canvas, 0);
								}
							} else {
								// Clamps an overshoot past the rest position on the last item.
								if (GameCanvas.getMenuIndex(canvas) == GameCanvas.getMenuTargetIndex(canvas) && GameCanvas.getMenuScrollOffset(canvas) * direction > 0) {
									GameCanvas.setMenuScrollOffset(canvas, 0);
								}
							}
						}
						GameCanvas.addArrowOffset(canvas, GameCanvas.getScrollTarget(canvas));
						GameCanvas.addOptionHighlightColor(canvas, GameCanvas.getOptionBackgroundColor(canvas));
						// The arrow offset bounces between 0 and the arrow travel, and the
						// highlight colour step reverses at the same moment.
						if (GameCanvas.getArrowOffset(canvas) <= 0 || GameCanvas.getArrowOffset(canvas) >= GameCanvas.getMenuArrowMovementSize()) {
							GameCanvas.setScrollTarget(canvas, -GameCanvas.getScrollTarget(canvas));
							GameCanvas.setOptionBackgroundColor(canvas, -GameCanvas.getOptionBackgroundColor(canvas));
						}
						canvas.repaint();
						GameCanvas.addGmgScrollOffset(canvas, GameCanvas.getScrollStep(canvas));
						// Once the offset passes half the maximum plus scrollSpeed text lines, it
						// restarts at minus half the maximum less four lines, so the text scrolls
						// round in a loop.
						if (GameCanvas.getGmgScrollOffset(canvas) > GameCanvas.getGmgMaxScroll(canvas)/2 + GameCanvas.getScrollSpeed(canvas)*GameCanvas.getTextFont(canvas).height) {
							GameCanvas.setGmgScrollOffset(canvas, -GameCanvas.getGmgMaxScroll(canvas)/2 - GameCanvas.getTextFont(canvas).height * 4);
						}
						sleep(GameCanvas.getMenuAnimBaseInterval());
					}
					// Both flags are cleared so a later task 5 can run.
					GameCanvas.menuMoving = false;
					GameCanvas.exiting = false;
				return;
				case 6: // game loop
					System.out.println("OP_GAME started");
					GameCanvas.gameLoopStopped = false;
					// Arcade states 2 and 3 drive the sweeping arrow; every other state runs the
					// bounce animation.
					while (!GameCanvas.gameLoopStopped) {
						if (GameCanvas.getArcadeState(canvas) != 2 && GameCanvas.getArcadeState(canvas) != 3) {
							updateBounce();
						} else {
							sweepArrow();
						}
					}
					GameCanvas.gameLoopStopped = false;
					System.out.println("    OP_GAME stopped");
				return;
				case 7: // blink the loading prompt
					GameCanvas.promptShown = true;
					// promptShown flips once per interval; gameStarted is cleared after the loop
					// so a later prompt task can run.
					while (!GameCanvas.gameStarted) {
						GameCanvas.promptShown = !GameCanvas.promptShown;
						sleep(GameCanvas.promptBlinkInterval);
						canvas.repaint();
					}
					GameCanvas.gameStarted = false;
				return;
				case 8: // wait arg milliseconds, then wake the waiters
					// The owner's monitor is held for the whole sleep, so threads waiting on it
					// wake only after waiting is back to false and this block exits.
					synchronized (this.canvas.owner) {
						GameCanvas.waiting = true;
						sleep(this.arg);
						GameCanvas.waiting = false;
						this.canvas.owner.notifyAll();
					}
				return;
				case 10: // resume music
					try {
						GameCanvas.musicPlayer.start();
						try {
							VolumeControl vc;
							if ((vc = (VolumeControl)GameCanvas.musicPlayer.getControl("VolumeControl")) != null){
								// VolumeControl levels run from 0 to 100, so volumeLevel is
								// multiplied by 10.
								vc.setLevel(GameCanvas.volumeLevel * 10);
							}
						} catch (Exception e) {}
					} catch (Exception e) {
						// When starting fails, the player is closed, rebuilt by initMusic and
						// started once more; a second failure is ignored.
						GameCanvas.musicPlayer.close();
						System.gc();
						canvas.initMusic();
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
					// The short pause after the panel closes comes before the screen is cleared
					// and the app is destroyed.
					sleep(200);
					GameCanvas.setCurrentScreen(-1);
					Main.currentMidlet.destroyApp(false);
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grows the panel by the target divided by the opening speed per frame, at least the minimum
	 * speed, clamped to the target. With a target of 111 and a step of 13, eight frames reach 104
	 * and the ninth clamps to 111. Nothing happens if the panel is already at or above the target.
	 */
	private void scrollIn () throws InterruptedException {
		while (GameCanvas.getMenuAnimHeight(canvas) < this.canvas.scrollTargetHeight) {
			GameCanvas.addMenuAnimHeight(canvas, Math.max(this.canvas.scrollTargetHeight / GameCanvas.getMenuAnimOpeningSpeed(), GameCanvas.getMenuAnimOpeningMinSpeed()));
			GameCanvas.setMenuAnimHeight(canvas, Math.min(GameCanvas.getMenuAnimHeight(canvas), this.canvas.scrollTargetHeight));
			canvas.repaint();
			sleep(GameCanvas.getMenuAnimBaseInterval());
		}
	}

	/**
	 * A negative target is replaced by the current height; the panel then shrinks by a fixed step
	 * per frame and is clamped at 0.
	 */
	private void scrollOut () throws InterruptedException {
		if (this.canvas.scrollTargetHeight < 0) this.canvas.scrollTargetHeight = GameCanvas.getMenuAnimHeight(canvas);
		while (GameCanvas.getMenuAnimHeight(canvas) > 0) {
			GameCanvas.subtractMenuAnimHeight(canvas, (this.canvas.scrollStartHeight / GameCanvas.getMenuAnimClosingSpeed()));
			GameCanvas.setMenuAnimHeight(canvas, Math.max(GameCanvas.getMenuAnimHeight(canvas), 0));
			canvas.repaint();
			sleep(GameCanvas.getMenuAnimBaseInterval());
		}
	}
	
	/**
	 * In arcade mode 1 the colour swings between colorLight and colorWhite and the arrow pulse
	 * between 0 and its maximum, each clamped and reversed at its bound; in any other mode only
	 * the sleep runs.
	 */
	private void updateBounce () throws InterruptedException {
		if (GameCanvas.getArcadeMode(canvas) == 1) {
			GameCanvas.addArcadeColor(canvas, GameCanvas.getArcadeColorStep(canvas));
			if (GameCanvas.getArcadeColor(canvas) <= GameCanvas.colorLight) {
				GameCanvas.setArcadeColor(canvas, GameCanvas.colorLight);
				GameCanvas.setArcadeColorStep(canvas, -GameCanvas.getArcadeColorStep(canvas));
			}
			if (GameCanvas.getArcadeColor(canvas) >= GameCanvas.colorWhite) {
				GameCanvas.setArcadeColor(canvas, GameCanvas.colorWhite);
				GameCanvas.setArcadeColorStep(canvas, -GameCanvas.getArcadeColorStep(canvas));
			}
			GameCanvas.addArrowPulse(canvas, GameCanvas.getArrowPulseStep(canvas));
			if (GameCanvas.getArrowPulse(canvas) < 0) {
				GameCanvas.setArrowPulse(canvas, 0);
				GameCanvas.setArrowPulseStep(canvas, -GameCanvas.getArrowPulseStep(canvas));
			}
			if (GameCanvas.getArrowPulse(canvas) > GameCanvas.getArrowPulseMax()) {
				GameCanvas.setArrowPulse(canvas, GameCanvas.getArrowPulseMax());
				GameCanvas.setArrowPulseStep(canvas, -GameCanvas.getArrowPulseStep(canvas));
			}
			canvas.repaint();
		} else {
			if (GameCanvas.getArcadeState(canvas) == 2) return;
			if (GameCanvas.getArcadeState(canvas) == 3) return;
		}
		sleep(GameCanvas.getMenuAnimBaseInterval());
	}

	/**
	 * Derives the arrow position from the clock, so it needs no stored state. The time within one
	 * period is scaled to 0..4*size, values above 2*size are folded back into a triangle wave, and
	 * the result is shifted to -size..size. With a size of 10, a period of 1000 and 700 ms into
	 * it: 700*40/1000 = 28, folded to 12, so the drag position is 2.
	 */
	private void sweepArrow () throws InterruptedException {
		int position;
		if ((position = (int)(System.currentTimeMillis() % GameCanvas.getArcadeArrowStep() * (GameCanvas.getArcadeArrowSize() * 4) / GameCanvas.getArcadeArrowStep())) > GameCanvas.getArcadeArrowSize() * 2) {
			position = (GameCanvas.getArcadeArrowSize() * 4) - position;
		}
		GameCanvas.setDragPosition(canvas, position - GameCanvas.getArcadeArrowSize());
		canvas.repaint();
		sleep(GameCanvas.getArcadeArrowSpeed());
		yield();
	}
}
