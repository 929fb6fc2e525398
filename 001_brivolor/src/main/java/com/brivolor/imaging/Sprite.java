/*
 * Holds a sprite's position, size, depth, frame list and drawing settings, and saves or loads them
 * as XML through the project's file and XML helpers. GraphicsPanel reads the current frame value
 * as its image-cache key, the current file name to decode on a cache miss, and X, Y, Z, size,
 * alpha and scale to order and draw the sprite. Positions are stored as doubles and rounded by the
 * int getters. The empty move and draw methods are for subclasses to fill in.
 */
package com.brivolor.imaging;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class Sprite implements Serializable
{
	/**
	 * A fixed value keeps serialized sprites compatible across builds of this class.
	 */
	static final long serialVersionUID = -8177050899214515957L;
	
	private double x, y, z;
	private int width = 75;
	private int height = 116;
	private int depth = 0;
	private boolean solid = false;
	private int direction = 0; // aka Current Rotation
	/**
	 * Frame values, indexed by currentFrame; GraphicsPanel uses each one as a cache key.
	 */
	private ArrayList frames = new ArrayList();
	private ArrayList frameCoordinates = new ArrayList();
	private int currentFrame = 0;
	private String xmlFileName = null;
	private ArrayList imageFileNames = new ArrayList();
	private float alpha = 1;
	private float scale = 1;

	public float getAlpha()
	{
		return alpha;
	}

	public void setAlpha(float value)
	{
		alpha = value;
	}

	public float getScale()
	{
		return scale;
	}

	public void setScale(float value)
	{
		scale = value;
	}

	protected void translate(double dx, double dy)
	{
		x += dx;
		y += dy;
	}

	public ArrayList getFrameCoordinates()
	{
		return frameCoordinates;
	}

	public void setFrameCoordinates(ArrayList value)
	{
		frameCoordinates = value;
	}

	public ArrayList getFrames()
	{
		return frames;
	}

	public void setFrames(ArrayList value)
	{
		frames = value;
	}

	public String getXmlFileName()
	{
		return xmlFileName;
	}

	public void setXmlFileName(String value)
	{
		xmlFileName = value;
	}

	/**
	 * Falls back to the first file name when there are fewer file names than frames, so several
	 * frames can share one image; an empty list throws.
	 */
	public String getCurrentFrameImageFileName()
	{
		if (currentFrame < imageFileNames.size())
			return (String) imageFileNames.get(currentFrame);
		return (String) imageFileNames.get(0);
	}

	public ArrayList getImageFileNames()
	{
		return imageFileNames;
	}

	public void setImageFileNames(ArrayList value)
	{
		imageFileNames = value;
	}

	/**
	 * Copies only the current frame, depth, direction, size, solidity and position; frames, file
	 * names, alpha, scale and the XML file name stay as they are.
	 */
	public void CloneValues(Sprite val)
	{
		setCurrentFrame(val.getCurrentFrame());
		setDepth(val.getDepth());
		setDirection(val.getDirection());
		setHeight(val.getHeight());
		setSolid(val.isSolid());
		setWidth(val.getWidth());
		setX(val.getXdouble());
		setY(val.getYdouble());
		setZ(val.getZdouble());
	}

	public static Sprite readStaticXmlFile(String xmlFileName)
			throws DataResourceException
	{
		try
		{
			byte[] value = FileUtility.read(xmlFileName);
			// The decoded object must be a Sprite or the cast throws; only IOException is wrapped
			// in DataResourceException.
			Sprite val = (Sprite) XMLUtility.decode(value);
			return val;
		}
		catch (IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe); 
		}
	}

	public void readXmlFile() throws DataResourceException
	{
		// Loads from this sprite's own xmlFileName and then copies the selected values into this
		// instance.
		Sprite val = readStaticXmlFile(xmlFileName);
		CloneValues(val);
	}

	public static byte[] writeStaticXmlFile(String xmlFileName, Sprite value)
			throws DataResourceException
	{
		// The path is stored on the sprite before encoding, so the written XML records its own
		// file name.
		value.setXmlFileName(xmlFileName);
		String val = XMLUtility.encode(value);
		// Uses the platform default charset; the same bytes are written to the file and returned.
		byte[] bytes = val.getBytes();
		try
		{
			FileUtility.write(xmlFileName, bytes);
			return bytes;
		}
		catch (IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}

	public void writeXmlFile() throws DataResourceException
	{
		writeStaticXmlFile(xmlFileName, this);
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int angle)
	{
		direction = angle;
	}

	/**
	 * Throws when the frame list is empty or currentFrame is out of range.
	 */
	public String getCurrentFrameValue()
	{
		return (String) frames.get(currentFrame);
	}

	public void setCurrentFrame(int value)
	{
		currentFrame = value;
	}

	public int getCurrentFrame()
	{
		return currentFrame;
	}

	/**
	 * Steps to the next frame, and if the last frame then it starts over at the
	 * first frame.
	 */
	public void advanceFrame()
	{
		// For example, with three frames the index goes 2 to 3, which wraps to 0; with no frames
		// it always resets to 0.
		currentFrame++;
		if (currentFrame >= frames.size())
			currentFrame = 0;
	}

	/**
	 * Defines if the sprite <b>can</b> be involved in a collision.
	 * Default is false.
	 */
	public boolean isSolid()
	{
		return solid;
	}

	public void setSolid(boolean value)
	{
		solid = value;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getDepth()
	{
		return depth;
	}

	protected void setWidth(int width)
	{
		this.width = width;
	}

	protected void setHeight(int height)
	{
		this.height = height;
	}

	protected void setDepth(int depth)
	{
		this.depth = depth;
	}

	public int getLeft()
	{
		// Half the width uses integer division, so x 100 with width 75 gives a left edge of 100 -
		// 37 = 63.
		return Math.round(getX() - (getWidth() / 2));
	}

	public int getTop()
	{
		return Math.round(getY() - (getHeight() / 2));
	}

	/**
	 * Returns the center point on the Z axis.
	 */
	public int getDepthCenter()
	{
		return Math.round(getZ() - (getDepth() / 2));
	}

	public int getX()
	{
		return (int) Math.round(x);
	}

	public int getY()
	{
		return (int) Math.round(y);
	}

	public int getZ()
	{
		return (int) Math.round(z);
	}

	public double getXdouble()
	{
		return x;
	}

	public double getYdouble()
	{
		return y;
	}

	public double getZdouble()
	{
		return z;
	}

	protected void setX(double x)
	{
		this.x = x;
	}

	protected void setY(double y)
	{
		this.y = y;
	}

	protected void setZ(double z)
	{
		this.z = z;
	}

	/**
	 * Defines a basic collision detection equation between a bounding box
	 * around two sprites.
	 * 
	 * @param s --
	 *            the Sprite sprite to check for a collision.
	 */
	public boolean collidesWith(Sprite s)
	{
		if (!s.isSolid() || !this.isSolid())
			return false; // No collisions for non-solid sprites.
		// Each sprite spans Z from z - depth up to z; a sprite at z 10 and one at z 20 with depth
		// 5 (span 15 to 20) do not overlap, so this returns false.
		int z1 = this.getZ();
		int z2 = s.getZ();
		int zpos1 = z1 - this.getDepth();
		int zpos2 = z2 - s.getDepth();
		if (z1 < z2)
		{
			if (z1 < zpos2)
				return false;
		}
		else if (z1 > z2)
		{
			if (zpos1 > z2)
				return false;
		}
		// The comparisons are strict, so boxes that only share an edge do not collide.
		return getLeft() < (s.getLeft() + s.getWidth())
				&& (getLeft() + this.getWidth()) > s.getLeft()
				&& getTop() < (s.getTop() + s.getHeight())
				&& (getTop() + this.getHeight()) > s.getTop();
	}

	/**
	 * Defined per implementation of this class.
	 */
	public void move()
	{
		// Defined per implementation of this class.
	}

	public void draw(View view)
	{
		// Defined per implementation of this class.
	}

	public static void main(String[] args)
	{
		Sprite val = new Sprite();
		// Builds a one-frame sprite and writes it as XML next to its image, in a file named after
		// the frame value.
		String path = "C:\\sourcecode\\Java\\examplesoft\\solitaire\\images\\";
		ArrayList frames = new ArrayList();
		ArrayList imageFileNames = new ArrayList();
		frames.add("CLUBS_ACE");
		imageFileNames.add(path + "1c[1].png");
		val.setFrames(frames);
		val.setImageFileNames(imageFileNames);
		try
		{
			writeStaticXmlFile(path + frames.get(0) + ".xml", val);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
