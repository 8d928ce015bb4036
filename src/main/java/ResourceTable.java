/**
 * Holds image names to load and a table of overlay offsets.
 */
public final class ResourceTable
{

	public static final String	imageNames[]	=
	{
		"logo2", "logo", "title"
	};

	public static final int overlayOffsets[] =
	{
		31,45,44,105,31,52,32,38,24,93,41,38,10,43,3,106,28,51,
	};

}
