/*
 * Animates IFlocke objects over a background picture in a window, with a wind that the arrow keys
 * push left or right. Each frame, bewege lets every flake move itself, adds wind drift and wraps
 * flakes that leave the window plus margin; zeichne then paints background and flakes into
 * workingImage and repaints the frame, which copies that image. The constructor draws one frame
 * and run starts a timer thread repeating both steps over the same list that add fills.
 */
package de.torteria.sote2.winter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class WinterCanvas {

	private static final int DEFAULT_BREITE = 800;
	private static final int DEFAULT_HOEHE = 600;
	private static final int ANZAHL_FLOCKEN = 200;
	private static final double MAX_WINDGESCHWINDIGKEIT = 2.5;
	private static final double WINDBESCHLEUNIGUNG = .001; //=max Veränderung der Windgeschwindigkeit pro Millisekunde

	private final Timer timer = new Timer();
	private final Random random = new Random();
	private final List<IFlocke> flocken = new LinkedList<>();

	private final JFrame frame; 
	private final Image hintergrund;

	private final BufferedImage workingImage;
	private final Graphics2D g2;


	/**
	 * Set only by the key handler to -WINDBESCHLEUNIGUNG, 0 or +WINDBESCHLEUNIGUNG.
	 */
	private double windbeschleunigung = 0;
	/**
	 * Drift in pixels per millisecond, kept within ±MAX_WINDGESCHWINDIGKEIT and multiplied by
	 * interval each frame.
	 */
	private double windgeschwindigkeit = 0;

	/**
	 * Intervall zwischen zwei Frames in Millisekunden
	 */
	private int interval = 40;

	/**
	 * Pixels outside the window where flakes still live before wrapping around.
	 */
	private int margin = 50;

	public WinterCanvas() {
		this(DEFAULT_BREITE, DEFAULT_HOEHE);
	}

	public WinterCanvas(int breite, int hoehe) {
		hintergrund = loadHintergrund();
		workingImage = new BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB);
		g2 = workingImage.createGraphics();
		// Painting only the scaled workingImage means each repaint shows the last frame finished
		// by zeichne.
		frame = new JFrame("Winterlandschaft") {
			@Override
			public void paint(Graphics g) {
				g.drawImage(workingImage, 0, 0, frame.getWidth(), frame.getHeight(), null);
			}
		};
		frame.setUndecorated(false);
		frame.setResizable(false);
		frame.setSize(breite, hoehe);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.addKeyListener(new WinterlandschaftInputHandler(this));

		zeichne();
	}

	/**
	 * A missing file makes getResource return null and ImageIO.read throw
	 * IllegalArgumentException; that and read errors fall back to a blue 800x600 image, scaled by
	 * zeichne anyway.
	 */
	private Image loadHintergrund() {
		try {
			return ImageIO.read(WinterCanvas.class.getResource("winter.jpg"));
		} catch (IOException | IllegalArgumentException ex) {
			// fehlende oder unlesbare Datei: einfarbiger Hintergrund
			BufferedImage hintergrund = new BufferedImage(DEFAULT_BREITE, DEFAULT_HOEHE, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = hintergrund.createGraphics();
			g2.setColor(Color.BLUE);
			g2.fillRect(0, 0, DEFAULT_BREITE, DEFAULT_HOEHE);
			return hintergrund;
		}
	}

	/**
	 * The first two flakes land inside the window less the margin, e.g. x in 50..749 at width 800;
	 * later ones anywhere in -50..849. nextInt throws if the frame is not wider and taller than
	 * 2*margin.
	 */
	public void add(IFlocke flocke) {
		if(flocken.size() < 2) {
			flocke.setX(random.nextInt(frame.getWidth() - 2*margin) + margin);
			flocke.setY(random.nextInt(frame.getHeight() - 2*margin) + margin);
		} else {
			flocke.setX(random.nextInt(frame.getWidth() + 2*margin) - margin);
			flocke.setY(random.nextInt(frame.getHeight() + 2*margin) - margin);
		}
		flocken.add(flocke);
	}

	public void paint(Graphics g) {
		g.drawImage(workingImage, 0, 0, frame.getWidth(), frame.getHeight(), null);
	}

	public void run() {
		run(20);
	}
	/**
	 * Sets interval before scheduling because bewege scales speeds by it; run() uses 20 ms,
	 * replacing the initial 40.
	 */
	private void run(int interval) {
		this.interval = interval;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				loop();
			}
		}, 0, interval);
	}

	private void loop() {
		bewege();
		zeichne();
	}
	private void bewege() {
		// Unless the wind is pushed the way it already blows, it decays by 0.998 per millisecond,
		// about 0.961 per 20 ms frame.
		if(windbeschleunigung * windgeschwindigkeit <= 0) {
			windgeschwindigkeit *= Math.pow(0.998, interval);
		}
		// A step past the limit is skipped whole; at 20 ms each step adds 0.02, so 2.5 is reached
		// after 125 frames from rest.
		if(Math.abs(windgeschwindigkeit + windbeschleunigung * interval) <= MAX_WINDGESCHWINDIGKEIT) {
			windgeschwindigkeit += windbeschleunigung * interval;
		}
		for(IFlocke flocke : flocken) {
			flocke.bewege();
			if(windgeschwindigkeit != 0) {
				// rel is 1.1 at y = 0 and 0.1 at y = height, so drift weakens toward the bottom.
				double rel = 1.1 - Math.pow((flocke.getY() / frame.getHeight()), 2);
				flocke.setX(flocke.getX() + windgeschwindigkeit * interval * rel);
			}
			if(flocke.getX() > frame.getWidth() + margin) {
				flocke.setX(0 - margin);
			} else if(flocke.getX() < 0 - margin) {
				flocke.setX(frame.getWidth() + margin);
			}
			if(flocke.getY() > frame.getHeight() + margin) {
				flocke.setY(0 - margin);
			} else if(flocke.getY() < 0 - margin) {
				flocke.setY(frame.getHeight() + margin);
			}
		}
	}

	private void zeichne() {
		// Redrawing the background first erases the previous frame's flakes.
		g2.drawImage(hintergrund, 0, 0, frame.getWidth() , frame.getHeight(), null);
		for(IFlocke flocke : flocken) {
			flocke.zeichne(g2);
		}

		frame.repaint();
	}

	void setWindbeschleunigung(double beschleunigung) {
		windbeschleunigung = beschleunigung;
	}

	public static void main(String[] args) throws IOException {
		WinterCanvas w = new WinterCanvas();
		// Demo flakes fall one pixel per frame and are drawn as text.
		for(int i = 0; i < ANZAHL_FLOCKEN; i++) {
			w.add(new IFlocke() {
				double x, y;
				@Override
				public double getX() {return x;}
				@Override
				public void setX(double x) {this.x = x;}
				@Override
				public double getY() {return y;}
				@Override
				public void setY(double y) {this.y = y;}
				@Override
				public void bewege() {
					y += 1;
				}
				@Override
				public void zeichne(Graphics2D g2) {
					g2.drawString("Flocke", (int)x, (int)y);
				}
			});
		}
		w.run();
	}
	private class WinterlandschaftInputHandler implements KeyListener {
		private final WinterCanvas winterlandschaft;

		public WinterlandschaftInputHandler(WinterCanvas winterlandschaft) {
			this.winterlandschaft = winterlandschaft;
		}

		/**
		 * Remembers the held key so auto-repeated keyPressed events are ignored; 0 means none.
		 */
		private int currentlyPressedKey = 0;

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (currentlyPressedKey != e.getKeyCode()) {
				currentlyPressedKey = e.getKeyCode();
				switch (currentlyPressedKey) {
				case KeyEvent.VK_LEFT:
					winterlandschaft.setWindbeschleunigung(-WINDBESCHLEUNIGUNG);
					break;
				case KeyEvent.VK_RIGHT:
					winterlandschaft.setWindbeschleunigung(WINDBESCHLEUNIGUNG);
					break;
				default:
					// nothing
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Releasing any key stops acceleration, even one other than the held arrow.
			currentlyPressedKey = 0;
			winterlandschaft.setWindbeschleunigung(0);
		}

	}
}
