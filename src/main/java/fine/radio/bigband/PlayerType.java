package fine.radio.bigband;

/**
 * How the screen plays its tracks. The radio screen only streams.
 */
public enum PlayerType
{
	STREAM
}
