/*
 * Loads a named skin from config/skins/<id>.properties and answers lookups from it. Image keys
 * name files under config/skins, and color keys hold "r,g,b" triples. Skins are equal and hash by
 * id alone, so two loaded from the same file compare equal.
 */
package com.c2c;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Skin
{
	MrlDash dash = MrlDash.instance;
	private String id;
	private Properties properties;
	
	/**
	 * A file that can't be read leaves the properties empty, so every getColor call returns its
	 * default.
	 */
	public Skin(String id)
	{
		setId(id);
		properties = new Properties();
		try (FileInputStream in = new FileInputStream("config/skins/" + id + ".properties"))
		{ 
			properties.load(in);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static ArrayList availableSkins()
	{
		try
		{
			File skinDir = new File("config/skins");
			File[] kids = skinDir.listFiles();
			ArrayList skins = new ArrayList();
			// Each regular file becomes a skin named by the part before its first dot, so
			// dark.properties gives dark.
			for (int i = 0; i < kids.length; i++)
			{
				if (kids[i].isFile())
				{
					skins.add(new Skin(kids[i].getName().substring(0, 
							kids[i].getName().indexOf("."))));
					Log.info("Found skin " + kids[i].getName());
				}
			}
			return skins;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(MrlDash.instance, "Unable to load skins!");
			throw new IllegalStateException();
		}
	}
	
	public ImageIcon getImageIcon(String key)
	{
		return new ImageIcon("config/skins/" + properties.getProperty(key));
	}
	
	public Color getColor(String key, Color def)
	{
		Color result = def;
		String color = properties.getProperty(key);
		if(color != null)
		{
			// "255,0,0" gives pure red; only the first three parts are read.
			String rgb[] = color.split(",");
			result = new Color(new Integer(rgb[0]).intValue(), 
	    		new Integer(rgb[1]).intValue(), 
	    		new Integer(rgb[2]).intValue());
		}
		return result;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public boolean equals(Object o)
	{
		if(o instanceof Skin)
		{
			return this.id.equals(((Skin)o).getId());
		}
		return false;
	}
	
	public int hashCode()
	{
		return id.hashCode();
	}
	
	public String toString()
	{
		return id;
	}
}
