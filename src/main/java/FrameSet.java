import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bank of images with the animation data that AnimationPlayer walks through.
 */
public final class FrameSet {

	public byte[] frameData;
	public Image[] images;
	/**
	 * The images AnimationPlayer draws unmirrored and mirrored.
	 */
	public Image[] forwardImages;
	public Image[] reverseImages;

	/**
	 * Reads "/name.bin" in the layout of Game.loadImages, its count unsigned since the font holds
	 * 128 images, then every remaining byte as frameData. forward shares the images as
	 * forwardImages, and reverse makes mirrored copies of them. On an IOException the bank may be
	 * partly filled.
	 */
	public final void load(String name, boolean forward, boolean reverse) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));
			int[] sizes = new int[stream.readUnsignedByte()];
			images = new Image[sizes.length];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = stream.readInt();
			}
			for (int i = 0; i < sizes.length; i++) {
				byte[] data = new byte[sizes[i]];
				Game.readFully(stream, data, 0);
				images[i] = Image.createImage(data, 0, data.length);
			}
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			int b;
			while ((b = stream.read()) != -1) {
				rest.write(b);
			}
			stream.close();
			frameData = rest.toByteArray();
		} catch (IOException e) {
		}
		if (forward) {
			forwardImages = images;
		}
		if (reverse) {
			reverseImages = new Image[images.length];
			for (int i = 0; i < images.length; i++) {
				reverseImages[i] = Image.createImage(images[i], 0, 0, images[i].getWidth(), images[i].getHeight(), Sprite.TRANS_MIRROR);
			}
		}
	}
}
