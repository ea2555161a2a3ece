import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameUtil
{
	private static Random random = new Random();
	private static int red, green, blue;
	private static final short cosineTable[] =
	{
		1024, 1023, 1022, 1018, 1014, 1008, 1002, 994, 984, 974, 962, 949, 935, 920, 904, 887, 868, 849,
		828, 807, 784, 761, 737, 711, 685, 658, 630, 602, 573, 543, 512,
		481, 449, 416, 384, 350, 316, 282, 248, 213, 178, 143, 107, 71, 36, 0
	};


	// Seed the random number generator
	public static void seedRandom(int seed)
	{
		random.setSeed(seed);
	}


	// Generate a random integer between the minimum and maximum values
	public static int randomInt(int min, int max)
	{
		// The range includes both ends. Max must be at least min, or the remainder divisor can be
		// zero.
		return min + Math.abs(random.nextInt() % (max + 1 - min));
	}


	// Return true if the specified resource exists
	public static boolean resourceExists(String path)
	{
		InputStream is = GameCanvas.getMidlet().getClass().getResourceAsStream(path);
		
		try
		{
			// A missing resource gives a null stream, and the exception from closing it returns
			// false.
			is.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}


	// Fill a rectangular area with a vertical gradient
	public static void fillVerticalGradient
	(
		Graphics g, int x, int y, int width, int height, 
		int minColour, int maxColour
	)
	{
		int r1 = (minColour >> 16) & 0xFF;
		int g1 = (minColour >> 8 ) & 0xFF;
		int b1 = (minColour >> 0 ) & 0xFF;
		int r2 = (maxColour >> 16) & 0xFF;
		int g2 = (maxColour >> 8 ) & 0xFF;
		int b2 = (maxColour >> 0 ) & 0xFF;

		// Colour steps every 4 rows. For a height of 10 the bands are 4, 4 and 2 rows.
		for (int y2 = 0; y2 < height; y2 += 4)
		{
			g.setColor(r1 + (r2-r1) * y2 / height, g1 + (g2-g1) * y2 / height, b1 + (b2-b1) * y2 / height);
			g.fillRect(x, y + y2, width, Math.min(4, height - y2));
		}
	}

	// Fill a rectangular area with a horizontal gradient
	public static void fillHorizontalGradient
	(
		Graphics g, int x, int y, int width, int height, 
		int minColour, int maxColour
	)
	{
		int r1 = (minColour >> 16) & 0xFF;
		int g1 = (minColour >> 8 ) & 0xFF;
		int b1 = (minColour >> 0 ) & 0xFF;
		int r2 = (maxColour >> 16) & 0xFF;
		int g2 = (maxColour >> 8 ) & 0xFF;
		int b2 = (maxColour >> 0 ) & 0xFF;

		for (int x2 = 0; x2 < width; x2++)
		{
			g.setColor(r1 + (r2-r1) * x2 / width, g1 + (g2-g1) * x2 / width, b1 + (b2-b1) * x2 / width);
			g.fillRect(x + x2, y, 1, height);
		}

	}
	

	// Fill the given percentage of a rectangular area's width with a horizontal gradient
	public static void fillHorizontalGradientPercent
	(
		Graphics g, int x, int y, int width, int height, 
		int minColour, int maxColour, int percent
	)
	{
		if(percent>100)percent=100;
		int r1 = (minColour >> 16) & 0xFF;
		int g1 = (minColour >> 8 ) & 0xFF;
		int b1 = (minColour >> 0 ) & 0xFF;
		int r2 = (maxColour >> 16) & 0xFF;
		int g2 = (maxColour >> 8 ) & 0xFF;
		int b2 = (maxColour >> 0 ) & 0xFF;

		int width2=(width*percent/100);
		for (int x2 = 0; x2 < width2; x2++)
		{	
			// The colour is interpolated over the full width, so a partial bar shows the left part
			// of the full gradient.
			red = r1 + (r2-r1) * x2 / width;
			green = g1 + (g2-g1) * x2 / width;
			blue = b1 + (b2-b1) * x2 / width;

			// Clamp negative components to zero
			if (red < 0) red ^= red;
			if (green < 0) green ^= green;
			if (blue < 0) blue ^= blue;

			g.setColor(red, green, blue);
			g.fillRect(x + x2, y, 1, height);
		}
	}

	// Pack red, green and blue values into a single integer
	public static int packRgb(int red, int green, int blue)
	{
		// Components are not masked and should already be within 0..255.
		return (red << 16) | (green << 8) | (blue << 0);
	}


	// Format the time as a string (MM:SS)
	public static String formatTime(int time)
	{
		int minutes = time / 60;
		int seconds = time % 60;

		String text = minutes + ":";
		
		// Only seconds are zero-padded, so 125 gives "2:05".
		if (seconds < 10)
		{
			text += '0';
		}

		return text + seconds;
	}


	// Return a percentage of a value
	public static int percentOf(int value, int percent)
	{
		// Multiplying first keeps precision, and the result truncates, so percentOf(7, 50) is 3.
		return (value * percent) / 100;
	}


	// Return the table value for an angle in degrees, scaled by 1024 (1024 at 0, 0 at 90, -1024 at 180)
	public static final int cosine(int degrees)
	{
		// Folding to the range 0..180 relies on cosine being symmetric about 0 and 360.
		if (degrees < 0)
		{
			degrees = -degrees;
		}

		if (degrees >= 360)
		{
			degrees = degrees % 360;
		}
		
		if (degrees > 180)
		{
			degrees = 360 - degrees;
		}
		
		if (degrees > 90)
		{
			// Angles past 90 mirror about 180 and negate, so 120 reads index 30 and returns -512.
			return -cosineTable[(180-degrees) >> 1];
		}
		else if (degrees < 90)
		{
			// The table holds one entry per 2 degrees, so odd angles round down: 60 and 61 both
			// read index 30, which is 512.
			return cosineTable[degrees >> 1];
		}
		else
		{
			return 0;
		}
	}


	// Return the table value for the angle shifted back by 90 degrees
	public static final int sine(int degrees)
	{
		// Shifting back 90 degrees turns the cosine into a sine: sine(30) reads cosine(-60),
		// giving 512.
		return cosine(degrees - 90);
	}
}
