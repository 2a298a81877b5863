/*
 * Holds one video search result: id, name, search terms, thumbnail, remote file size and how many
 * bytes are already in the download folder. parse and parseFeatured build entries from
 * parenthesised colon-separated strings and set the byte count from a same-named local file, with
 * -1 meaning none found. Results sort with not-downloaded entries first, then by name, while
 * equality and hashing use only the id.
 */
package telnedex.videotones.android.views.search;

import android.graphics.Bitmap;

import java.io.File;
import java.text.NumberFormat;

import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.utils.StringTokenizer;

public class VideoSearch implements Comparable<VideoSearch>
{
	private String	id;
	private	String	name;
	private	String	terms;
	private	Bitmap	thumb;
	private long	fileSize	= -1;
	/**
	 * -1 means no local file was found; any other value is the local file's length in bytes.
	 */
	private long	read		= -1;
	public int 		featuredFails = 0;
	NumberFormat format;
	
	/**
	 * Private, so instances come only from parse and parseFeatured; the formatter always prints
	 * exactly two decimals.
	 */
	private VideoSearch()
	{
		format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
	}
	
	public long getFileSize()
	{
		return fileSize;
	}
	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}
	public long getRead()
	{
		return read;
	}
	public void setRead(long read)
	{
		this.read = read;
	}
	
	/**
	 * Example: read 512 of fileSize 1024 gives 0.5, printed as 50.00% in a typical locale.
	 */
	public String getPercent()
	{
		double p = (1.0 * read) / fileSize;	
		return format.format(p);	
	}
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getTerms()
	{
		return terms;
	}
	public void setTerms(String terms)
	{
		this.terms = terms;
	}
	public Bitmap getThumb()
	{
		return thumb;
	}
	public void setThumb(Bitmap thumb)
	{
		this.thumb = thumb;
	}
	
	@Override
	public int compareTo(VideoSearch another)
	{
		int i = 0;
		// An entry with a local file sorts after one without, whatever their names.
		if (read != -1 && another.read == -1)
		{
			i = 1;
		}
		else if (read == -1 && another.read != -1)
		{
			i = -1;
		}
		else
		try
		{
			// Reached when both or neither have a local file; a null name throws and leaves 0, a
			// tie.
			i = name.toString().compareToIgnoreCase(another.getName().toString());
			
		}
		catch (Exception e)
		{
		}
		return i;
	}
	
	@Override
	public String toString()
	{
		return "(" + id + ":" + name +":"+ terms + ")";
	}
	/**
	 * After the parentheses are stripped the text must split into exactly four fields: id, name,
	 * terms and file size. Any failure inside, such as a non-numeric size, is rethrown as
	 * VideoTonezException.
	 */
	public static VideoSearch parse(String str) throws VideoTonezException
	{
		if (!str.startsWith("(") || !str.endsWith(")"))
			throw new  VideoTonezException("Invalid Contact Input String.");
		String s = str.substring(1,str.length()-1);
		VideoSearch r = new VideoSearch();
		StringTokenizer tk = new StringTokenizer(s, ":");
		if (tk.countTokens() != 4)
			throw new VideoTonezException("Invalid Input String.");
		try
		{
			r.setId(tk.nextToken());
			r.setName(tk.nextToken());
			r.setTerms(tk.nextToken());
			r.setFileSize(Long.parseLong(tk.nextToken()));
			r.setRead(-1);
			// The download folder may be null; otherwise the trimmed name is looked up there, and
			// a partial file leaves read below fileSize.
			File f = ConfigParams.getDownloadFolder();
			if (f != null)
			{
				File file = new File(f,r.getName().trim());
				if (file != null && file.exists())
				{
					r.setRead(file.length());
				}
			}
			return r;
		}
		catch (Exception e)
		{
			throw new VideoTonezException("Invalid Input String.");
		}
	}
	
	/**
	 * Same as parse but with three fields and no terms, so terms stays null.
	 */
	public static VideoSearch parseFeatured(String str) throws VideoTonezException
	{
		if (!str.startsWith("(") || !str.endsWith(")"))
			throw new  VideoTonezException("Invalid Contact Input String.");
		String s = str.substring(1,str.length()-1);
		VideoSearch r = new VideoSearch();
		StringTokenizer tk = new StringTokenizer(s, ":");
		if (tk.countTokens() != 3)
			throw new VideoTonezException("Invalid Input String.");
		try
		{
			r.setId(tk.nextToken());
			r.setName(tk.nextToken());
			r.setFileSize(Long.parseLong(tk.nextToken()));
			r.setRead(-1);
			File f = ConfigParams.getDownloadFolder();
			if (f != null)
			{
				File file = new File(f,r.getName().trim());
				if (file != null && file.exists())
				{
					r.setRead(file.length());
				}
			}
			return r;
		}
		catch (Exception e)
		{
			throw new VideoTonezException("Invalid Input String.");
		}
	}

	/**
	 * Hashes only the id, matching equals, so two results with one id but different names count as
	 * the same entry in a set.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VideoSearch other = (VideoSearch) obj;
		if (id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		return true;
	}

}
