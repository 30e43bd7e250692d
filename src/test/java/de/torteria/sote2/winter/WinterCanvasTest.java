/*
 * Tests for WinterCanvas that hand it recording flakes, start it with run() and watch what it does
 * to them: that each tick calls bewege, that paint draws a background and the flakes, where add
 * places new flakes, that flakes past the margin reappear on the opposite side, and that arrow
 * keys blow a wind that fades after release. The helper warte polls a condition with a deadline,
 * and taste delivers key events straight to the canvas window's listeners. The window is found by
 * its title, and every frame is disposed after each test.
 */
package de.torteria.sote2.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WinterCanvasTest {

	/**
	 * Flocke, die festhält, was die Leinwand mit ihr macht; von sich aus bewegt sie sich nicht.
	 */
	static class TestFlocke implements IFlocke {
		/**
		 * Volatile so that polling in warte sees writes made on other threads; dx keeps the size
		 * and direction of the last setX.
		 */
		volatile double x, y, dx;
		volatile int bewegt;
		@Override
		public double getX() {return x;}
		@Override
		public void setX(double x) {dx = x - this.x; this.x = x;}
		@Override
		public double getY() {return y;}
		@Override
		public void setY(double y) {this.y = y;}
		@Override
		public void bewege() {bewegt++;}
		@Override
		public void zeichne(Graphics2D g2) {
			g2.setColor(Color.WHITE);
			// The 6x6 square lets the test sample its centre at x+3, y+3.
			g2.fillRect((int)x, (int)y, 6, 6);
		}
	}

	@AfterEach
	void schliesseFenster() {
		// Disposed frames are no longer displayable, so taste in a later test skips them.
		for(Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	static void warte(BooleanSupplier bedingung, String was) throws InterruptedException {
		// Deadline of 10 seconds, polled every 5 ms; once it passes, assertTrue fails with the
		// message.
		long ende = System.currentTimeMillis() + 10000;
		while(!bedingung.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < ende, "timed out waiting: " + was);
			Thread.sleep(5);
		}
	}

	/** Sends the key to the listeners that the canvas registered on its window. */
	static void taste(int keyCode, boolean gedrueckt) {
		for(Frame f : Frame.getFrames()) {
			if(f.isDisplayable() && "Winterlandschaft".equals(f.getTitle())) {
				KeyEvent e = new KeyEvent(f, gedrueckt ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
						System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED);
				// Calling the listeners directly needs neither focus nor the event queue.
				for(KeyListener l : f.getKeyListeners()) {
					if(gedrueckt) {
						l.keyPressed(e);
					} else {
						l.keyReleased(e);
					}
				}
			}
		}
	}

	/**
	 * The flake's last move was a wind step in that direction (+1 right, -1 left), at most
	 * 2.5 * 20 * 1.1 pixels, not the jump across the window at the margin.
	 */
	static boolean driftet(TestFlocke f, int richtung) {
		// Example: dx 30 with richtung 1 passes, while the wrap from 851 to -50 gives dx -901 and
		// fails; 100 lies above the largest wind step of 55.
		return f.dx * richtung > 0 && Math.abs(f.dx) < 100;
	}

	/** Adds a flake, then puts it at x,y in place of the random spot that add chose. */
	static TestFlocke fuegeHinzu(WinterCanvas canvas, double x, double y) {
		TestFlocke f = new TestFlocke();
		// add picks its own spot, which the following setters replace.
		canvas.add(f);
		f.setX(x);
		f.setY(y);
		return f;
	}

	static boolean istPlatzhalterfarbe(int rgb) {
		Color c = new Color(rgb);
		// Each channel must be within 9 of 24, 40 and 64.
		return Math.abs(c.getRed() - 24) < 10 && Math.abs(c.getGreen() - 40) < 10 && Math.abs(c.getBlue() - 64) < 10;
	}

	@Test
	void runBewegtUndZeichnetFlockenVorDemHintergrundbild() throws Exception {
		WinterCanvas canvas = new WinterCanvas();
		TestFlocke flocke = new TestFlocke();
		canvas.add(flocke);
		canvas.run();
		warte(() -> flocke.bewegt > 3, "bewege called on every tick");
		BufferedImage bild = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		// Painting is repeated inside the poll until both pixel checks hold.
		warte(() -> {
			canvas.paint(bild.createGraphics());
			return istPlatzhalterfarbe(bild.getRGB(5, 5))
					&& bild.getRGB((int)flocke.x + 3, (int)flocke.y + 3) == Color.WHITE.getRGB();
		}, "winter.jpg as background and the flake drawn where it stands");
	}

	@Test
	void addSetztDieErstenZweiInnerhalbDesRandesUndWeitereBisUeberIhn() {
		boolean ueberDenRand = false;
		// Ten canvases of 20 flakes make it very likely that some later flake lands in the margin.
		for(int c = 0; c < 10; c++) {
			WinterCanvas canvas = new WinterCanvas();
			for(int i = 0; i < 20; i++) {
				TestFlocke f = new TestFlocke();
				canvas.add(f);
				String wo = "flake " + i + " at " + f.x + "," + f.y;
				if(i < 2) {
					assertTrue(f.x >= 50 && f.x < 750 && f.y >= 50 && f.y < 550, wo);
				} else {
					assertTrue(f.x >= -50 && f.x < 850 && f.y >= -50 && f.y < 650, wo);
					ueberDenRand |= f.x < 50 || f.x >= 750 || f.y < 50 || f.y >= 550;
				}
			}
		}
		assertTrue(ueberDenRand, "later flakes also land in the margin");
	}

	@Test
	void flockenHinterDemRandKommenVonDerGegenueberliegendenSeite() throws Exception {
		WinterCanvas canvas = new WinterCanvas();
		// One past the bounds 850 and 650, so both flakes must wrap to -50.
		TestFlocke rechtsUnten = fuegeHinzu(canvas, 851, 651);
		TestFlocke linksOben = fuegeHinzu(canvas, -51, -51);
		canvas.run();
		warte(() -> rechtsUnten.bewegt > 3 && linksOben.bewegt > 3, "ticks");
		assertEquals(-50, rechtsUnten.x);
		assertEquals(-50, rechtsUnten.y);
		assertEquals(850, linksOben.x);
		assertEquals(650, linksOben.y);
	}

	@Test
	void pfeiltastenBlasenWindDerNachDemLoslassenAbflaut() throws Exception {
		WinterCanvas canvas = new WinterCanvas();
		TestFlocke oben = fuegeHinzu(canvas, 400, 0);
		TestFlocke unten = fuegeHinzu(canvas, 400, 600);
		canvas.run();
		warte(() -> oben.bewegt > 3, "ticks");
		assertEquals(400, oben.x, "no key, no wind");
		taste(KeyEvent.VK_SPACE, true);
		int ticks = oben.bewegt;
		warte(() -> oben.bewegt > ticks + 3, "ticks");
		assertEquals(400, oben.x, "another key starts no wind");
		taste(KeyEvent.VK_SPACE, false);

		taste(KeyEvent.VK_RIGHT, true);
		warte(() -> driftet(oben, 1) && oben.x > 500, "right arrow drifts to the right");
		double obenDrift = oben.x - 400;
		double untenDrift = unten.x - 400;
		double dxBeimLoslassen = oben.dx;
		taste(KeyEvent.VK_RIGHT, false);
		// The flake at y 600 must have drifted less than half as far as the one at y 0.
		assertTrue(untenDrift > 0 && untenDrift < obenDrift / 2, "bottom " + untenDrift + ", top " + obenDrift);
		// The check made right after release, and the rule below, need the drift to keep going
		// right but with a step under half its size at release.
		warte(() -> driftet(oben, 1) && oben.dx < dxBeimLoslassen / 2, "drift slows down after release");

		taste(KeyEvent.VK_LEFT, true);
		warte(() -> driftet(oben, -1), "left arrow drifts to the left");
		taste(KeyEvent.VK_LEFT, false);
	}
}
