/*
 * A checked exception that carries only a message, handed to the Exception constructor.
 */
package telnedex.videotones.android.exception;

public class VideoTonezException extends Exception
{

	private static final long serialVersionUID = 3442059187952878059L;

	public VideoTonezException(String message)
	{
		super(message);
	}

}
