import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class wwsStart
		extends MIDlet
{
	public static wwsStart instance;
	public static GameCanvas	canvas;
	String answer = "n";
	boolean paused = false;
	
	public wwsStart()
	{
		super();
		// Stores the running MIDlet in a static field so other code can reach it without a
		// reference being passed in.
		instance = this;
	}
	
	public final void startApp()
	{
		Thread t;
		// Only pauseApp sets paused, so the first call builds the canvas and starts its thread,
		// while later calls reuse the existing canvas.
		if(!paused)
		{
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			// The canvas is a Runnable, so its thread is started only after it becomes the current
			// display.
			t = new Thread(canvas);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		else
		{
			// resuming after a pause
			if(answer.equals("y"))
			{
				GameCanvas.debugItems = 1;
				GameCanvas.debugStats = 1;
			}
			Display.getDisplay(this).setCurrent(canvas);
			GameCanvas.keyLockFrames = 4;
			GameCanvas.skipFrames = 6;
		}
	}
	
	public final void pauseApp()
	{
		paused = true;
	}
	
	public final void destroyApp(boolean unconditional)
	{
	}
}
