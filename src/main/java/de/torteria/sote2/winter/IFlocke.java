package de.torteria.sote2.winter;

import java.awt.Graphics2D;

/**
 * Interface für Komponenten einer Winterlandschaft
 */
public interface IFlocke {
	/**
	 * Coordinates are in pixels of the frame; the canvas overwrites them when a flake is added and
	 * when it wraps at the edges.
	 */
	public double getX();
	public void setX(double x);
	public double getY();
	public void setY(double y);
	/**
	 * Diese Methode sollte nur Logik enthalten.
	 * Prinzipiell sollen in dieser Methode keine Graphics2D-Befehle ausgeführt werden. 
	 */
	public void bewege();
	/**
	 * Hier sollen nur Befehle ausgeführt werden, sofern Änderungen nicht über Abhängigkeiten
	 * zu physikalischen Parametern wie Zeit oder Geschwindigkeit erklärt werden können
	 * (Beispielsweise sollte ein Schneegestöber nicht über diese Methode Schneeflocken
	 * seitlich versetzten).
	 */
	public void zeichne(Graphics2D g2);
}
