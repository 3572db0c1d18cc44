/*
 * Animated sprites built from tiles, drawn from shared static tables, plus an image cache with
 * reference counts. initImageCache must run before loadTiles, which fills tileTable with 5-byte
 * tile records and marks the image slots that tiles use. Prototype sprites in types get frames and
 * sequences from loadFrames, and instances share those arrays through copyFrom or loadAttributes.
 * Each tick, update runs advanceSequence, which sets frame and velocity from sequence steps, then
 * moves the offset, and drawFrame blits each frame part through tileTable. acquire and release
 * change per-image reference counts, and refreshImages then frees or loads image slots to match.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * Slot i holds a base image, and its variant images sit in the following slots.
	 */
	private static Image images[];
	/**
	 * The low 7 bits of a slot hold its variant count; refreshImages clears that many slots
	 * starting at the base.
	 */
	private static byte[] flags;
	/**
	 * Set only by loadTiles; refreshImages looks only at slots marked here.
	 */
	private static boolean[] usedByTiles;
	/**
	 * Counts frame-part occurrences of acquired types that use each image slot, not the number of
	 * types.
	 */
	private static int[] refCounts;

	// Each tile entry takes 5 bytes: x, y, width, height and image index.
	public static final void loadTiles(final DataInputStream source) throws IOException {
		// The header short is the total tile count; the per-group counts that follow should add up
		// to it.
		tileTable = new byte[source.readShort() * 5];
		int index = 0;
		short groups = source.readShort();
		for(int i = groups; i > 0; i--) {
			short count = source.readShort();
			byte imgIndex = source.readByte();
			for(int j = count; j > 0; j--) {
				source.readFully(tileTable, index, 4);
				index += 4;
				tileTable[index++] = imgIndex;
				// usedByTiles must already exist, so initImageCache has to be called first.
				usedByTiles[imgIndex & 255] = true;
			}
		}
	}

	public static final void initImageCache(final int capacity) {
		images = new Image[capacity];
		usedByTiles = new boolean[capacity];
		refCounts = new int[capacity];
		flags = new byte[capacity];
	}

	/**
	 * Each sequence is [loop count, type, end flags, Short.MAX_VALUE, 0, 0] followed by steps from
	 * index 6: four shorts (ticks, dx, dy, frame), or two (ticks, frame) for type 4.
	 */
	public short[][] sequences;

	public short[] currentSequence;

	/**
	 * Index of the next step; 6 restarts the sequence, and 0 or -1 leaves advanceSequence inert.
	 */
	private int sequenceOffset;

	/**
	 * Countdown for the current step; a step is left when the decrement reaches -1.
	 */
	private int frameTicks;

	private int loopCount;

	/**
	 * Directions: 0 up, 1 right, 2 down, 3 left. forcedDirection is -1 when it is unset.
	 */
	public int frame, direction, forcedDirection = -1;

	public int offsetX, offsetY;

	public int velocityX, velocityY;

	public int pivotX = 0, pivotY = 0;

	public int range = 200;

	public int spread = 5;

	/**
	 * A value of 0 or less gives an unlimited lifetime; otherwise update hides and stops the
	 * sprite once ticks passes it.
	 */
	public int maxTicks = -1;

	public int ticks = 0;

	public boolean visible = true;

	public short boxX, boxY;

	public int speed = 100;

	public boolean active = false;

	public int typeIndex;

	public int attributes;

	public byte[][] frames;

	public int variant;

	private boolean flipPending = false;

	public int sequenceId = -1;

	public int spawnCount = 0;

	/**
	 * -1 draws every part; otherwise each set bit enables one part.
	 */
	public long defaultFrameMask = -1;

	public int[][] frameMasks;

	public int maskIndex = 0;

	/**
	 * When true, the first part maps to the highest mask bit instead of bit 0.
	 */
	public boolean reverseBits = true;

	public byte[][] altFrames;

	/**
	 * Per frame, 4 bytes for each bit set in frame[0] >> 2, packed in bit order.
	 */
	private byte[][] frameBoxes;

	public static byte[] tileTable;

	/**
	 * Prototypes indexed by type id, which copies take their shared arrays from.
	 */
	public static Sprite[] types;

	/**
	 * 0 or 1 per type, so repeated acquire calls count only once.
	 */
	private static int[] typeRefs;

	public Sprite() {
	}

	public Sprite(final Sprite other) {
		copyFrom(other);
	}

	public Sprite(final int typeId) {
		copyFrom(types[typeId]);
	}

	/**
	 * Reads a type byte, copies that prototype, then applies a tagged list of overrides; variant
	 * is reset first so it comes only from tag 11.
	 */
	public void loadAttributes(final DataInputStream source) throws IOException {
		this.typeIndex = source.readByte() & 255;
		copyFrom(types[typeIndex]);
		this.variant = 0;
		short count = source.readShort();
		// A tag outside 0–14 reads no payload, so the stream may hold only these tags.
		while(--count >= 0) {
			switch(source.readByte()) {

				case 0:
					this.maxTicks = source.readShort();
					break;

				case 1:
					this.boxX = source.readShort();
					break;

				case 2:
					this.boxY = source.readShort();
					break;

				case 3:
					this.pivotX = source.readByte();
					break;

				case 4:
					this.pivotY = source.readByte();
					break;

				case 5:
					this.visible = source.readBoolean();
					break;

				case 6:
					this.offsetX = source.readShort();
					break;

				case 7:
	    			this.offsetY = source.readShort();
	    			break;

				case 8:
	    			this.range = source.readByte();
	    			break;

				case 9:
					// Scaled by 100, e.g. 3 becomes 300.
					this.speed = source.readByte() * 100;
					break;

				case 10:
					this.spread = source.readByte();
					break;

				case 11:
					this.variant = source.readByte();
					break;

				case 12:
					this.attributes = source.readInt();
					break;

				case 13:
					this.sequenceId = source.readByte();
					break;

				case 14:
					// Any nonzero byte forces facing left (3), and zero forces right (1).
					this.forcedDirection = source.readByte() != 0 ? 3 : 1;
					break;
			}
		}
	}

	public final void loadFrames(final DataInputStream source) throws IOException {
		// Two leading shorts are read and ignored.
		source.readShort();
		source.readShort();
		long flags = source.readLong();
 		boolean hasMasks = (flags & 1) != 0;
 		this.reverseBits = (flags & 4) != 0;
 		short frameCount = source.readShort();
 		this.frames = new byte[frameCount][];
 		boolean hasAltFrames = (flags & 8) != 0;
 		if(hasAltFrames) {
 			this.altFrames = new byte[frameCount][];
 		}
 		for(int i = 0; i < frameCount; i++) {
 			// A 5-byte header (type/box bits, then four box bytes) plus 4 bytes per part; 3 parts
 			// make 17 bytes.
 			byte[] frame = new byte[5 + source.readShort() * 4];
			if(hasMasks) {
				source.readFully(frame, 0, 5);
				short maskCount = source.readShort();
				if(maskCount > 0) {
					if(frameMasks == null) {
						frameMasks = new int[frameCount][];
					}
					frameMasks[i] = new int[maskCount];
					for(int j = 0; j < maskCount; j++) {
						frameMasks[i][j] = source.readInt();
					}
				}
				if(frame.length - 5 > 0) {
					source.readFully(frame, 5, frame.length - 5);
				}
			} else {
				source.readFully(frame);
			}
			this.frames[i] = frame;
		}
		short seqCount = source.readShort();
		this.sequences = new short[seqCount][];
		for(int i = 0; i < this.sequences.length; i++) {
			short repeat = source.readShort();
			byte type = source.readByte();
			// For example, 3 steps of type 0 give 6 + 12 = 18 shorts, and of type 4 give 6 + 6 =
			// 12.
			short[] seq = new short[6 + ((type == 4 ? 2 : 4) * repeat)];
			seq[1] = type;
			seq[0] = source.readByte();
			seq[2] = source.readByte();
			for(int j = 6; j < seq.length; j++) {
				seq[j] = source.readShort();
			}
			seq[3] = Short.MAX_VALUE;
			this.sequences[i] = seq;
		}
		if (hasAltFrames) {
          int[] altIndices = new int[source.readShort()];

          for(int i = 0; i < altIndices.length; ++i) {
             altIndices[i] = source.readShort();
          }

          for(int i = 0; i < altIndices.length; ++i) {
             // Low 12 bits give the frame and the top 4 give the length minus 1 in 4-byte units:
             // 0x2005 is frame 5 with 12 bytes.
             int index = altIndices[i] & 4095;
             int length = (altIndices[i] >> 12 & 15) + 1;
             this.altFrames[index] = new byte[length << 2];
             source.readFully(this.altFrames[index]);
          }

          this.frameBoxes = new byte[this.frames.length][];
          int i = 0;
          // Counts the set bits of each frame's box flags, then reads 4 bytes per bit; 0b101 gives
          // k = 2 and reads 8 bytes.
          int j = this.frames[0][0] >> 2;
          int k = 0;

          // one box of 4 bytes for every bit set in the frame header
          while(i < this.frames.length) {
             if ((j & 1) != 0) {
                ++k;
             }

             if (j > 0) {
                j >>= 1;
                continue;
             }
             this.frameBoxes[i] = new byte[k << 2];
             source.readFully(this.frameBoxes[i]);
             if (i + 1 < this.frames.length) {
                j = this.frames[++i][0] >> 2;
                k = 0;
                continue;
             }
             ++i;
          }
       }
	}

	// back to the first sequence
	public void reset() {
		setSequence(0);
	}

	public final void start() {
		this.active = true;
		this.ticks = 0;
	}

	public final void stop() {
		this.active = false;
	}

	/**
	 * Bit i of frame[0] >> 2 marks box i as present, and the set bits below i give its position in
	 * the packed box data. With flags 0b101 and i = 2, box = 1, so bytes 4..7 are used. 0x8000
	 * means absent.
	 */
	public final int getFrameBox(final byte index, int i) {
		if(this.frameBoxes == null) {
			return 0x8000;
		}
		int flags = this.frames[frame][0] >> 2;
		if((flags & 1) == 0 && i == 0) {
			return 0x8000;
		}
		int box = 0;
		while(i > 0) {
			if(flags == 0) {
				return 0x8000;
			}
			if((flags & 1) != 0) {
				box++;
			}
			i--;
			flags >>= 1;
		}
		if((flags & 1) != 0) {
			// Facing left swaps components 0 and 2 and negates them, mirroring the box like
			// getBoxX and getBoxWidth.
			if((index & 1) == 0 && (forcedDirection != -1 ? forcedDirection : direction) == 3) {
				return -this.frameBoxes[frame][(box << 2) + (index ^ 2)];
			} else {
				return this.frameBoxes[frame][(box << 2) + index];
			}
		}
		return 0x8000;
	}

	public final boolean drawFrame(final int x, final int y) {
		if(!active || !visible) {
			return false;
		}
		int xPos = x + offsetX;
		int yPos = y + offsetY;
		direction = getDirection();
		int rotation = 0;
		byte[] frame = frames[this.frame];
		int frameType = frame[0] & 3;
		switch(this.direction) {

			case 1:
				if(frameType == 4) {
					rotation = 270;
				}
				break;

			case 2:
				if(frameType == 3) {
					// Values 1 and 2 are the MIDP transform constants TRANS_MIRROR_ROT180
					// (vertical flip) and TRANS_MIRROR (horizontal flip).
					rotation = 1;
					break;
				}
				if(frameType == 4) {
					rotation = 180;
				}
				break;

			case 3:
				if(frameType == 2) {
					rotation = 2;
					break;
				}
				if(frameType == 4) {
					rotation = 90;
				}
				break;

			default:
				break;
		}
		long mask = 0;
		if(frameMasks != null && maskIndex >= 0 && frameMasks[this.frame] != null && maskIndex < frameMasks[this.frame].length) {
			mask = frameMasks[this.frame][maskIndex];
		} else {
			mask = defaultFrameMask;
		}
		// With 3 parts and reverseBits set, the parts test bits 4, 2 and 1 in order.
		long bit = reverseBits ? 1L << (((frame.length - 5) >> 2) - 1) : 1;
		// after the 5-byte header each part takes 4 bytes: x offset, y offset, tile index
		for(int i = 5; i < frame.length;) {
			if(mask == -1 || (mask & bit) != 0) {
				if(reverseBits) {
					bit >>= 1;
				} else {
					bit <<= 1;
				}
				int dx = frame[i++];
				int dy = frame[i++];
				int tile = frame[i++] << 8 | frame[i++] & 255;
				int l = tile * 5;
				int tx = tileTable[l++] & 255;
				int ty = tileTable[l++] & 255;
				int tw = tileTable[l++];
				int th = tileTable[l++];
				int img = tileTable[l] & 255;
				byte imageFlags = flags[img];
				// A variant beyond the slot's variant count falls back to the base image.
				int var = variant < (imageFlags & 127) ? variant : 0;
				Image image = null;
				image = images[img + var];
				if(frameType == 2 || frameType == 3 || frameType == 4 || frameType == 8) {
					switch(direction) {

						case 2:
							dy = -dy - th;
							break;

						case 3:
							// Mirrors the part's left edge about the anchor: dx = 4 with tw = 10
							// becomes -14, covering -14..-4.
							dx = -dx - tw;
							break;
					}
				}
				MainCanvas.graphics.drawRegion(image, tx, ty, tw, th, rotation, xPos + dx, yPos + dy, Graphics.TOP | Graphics.LEFT);
			} else {
				i += 4;
				if (reverseBits) {
					bit >>= 1;
				} else {
					bit <<= 1;
				}
			}
		}
		flipPending = false;
		return false;
	}

	/**
	 * A forced direction wins. Otherwise the frame type chooses horizontal facing (2), vertical
	 * facing (3) or the dominant axis, and facing is kept when velocity on that axis is zero.
	 */
	public final int getDirection() {
		if(forcedDirection >= 0) {
			direction = forcedDirection;
			return direction;
		}
		int dir = direction;
		int type = frames[frame][0] & 3;
		switch(type) {

			case 2:
				if(velocityX != 0) {
					dir = velocityX < 0 ? 3 : 1;
				} else if(dir != 1 && dir != 3) {
					dir = 3;
				}
				break;

			case 3:
				if(velocityY != 0) {
					dir = velocityY < 0 ? 0 : 2;
				} else if(dir != 2 && dir != 0) {
					dir = 0;
				}
				break;

			case 4:
				if(Math.abs(velocityY) < Math.abs(velocityX)) {
					dir = velocityX != 0 ? (velocityX < 0 ? 3 : 1) : dir;
					break;
				}
				dir = velocityY != 0 ? (velocityY < 0 ? 0 : 2) : dir;
				break;
		}
		return dir;
	}

	public final void update() {
		if(!active) {
			return;
		}
		// The sequence runs first, so velocity it sets this tick moves the sprite in the same
		// tick.
		advanceSequence();
		offsetX += velocityX;
		offsetY += velocityY;
		ticks++;
		if(maxTicks > 0 && ticks > maxTicks) {
			visible = false;
			stop();
		}
	}

	public final void setSequence(final int seq) {
		if(seq >= sequences.length) {
			return;
		}
    	currentSequence = sequences[seq];
		sequenceOffset = 6;
    	loopCount = 0;
    	frameTicks = 0;
    	sequenceId = seq;
	}

	/**
	 * Sets frame to the frame slot of one step without playing it; for step 2 of a 4-short
	 * sequence that is index 6 + 3 + 8 = 17.
	 */
	public final void selectFrame(final int sequence, final int type) {
		final short[] seq = sequences[sequence];
		if((seq[1] & 16) > 0 || seq[1] == 4) {
			int frameOffset = 0;
			if(seq[1] != 4) {
				frameOffset = 3 + type * 4;

			} else {
				frameOffset = 1 + type * 2;
  			}
			frame = seq[6 + frameOffset];
		}
	}

	public final void advanceSequence() {
		short[] sequence = currentSequence;
		// Saved because sequenceId is cleared before applySprite receives it.
		int seqId = sequenceId;
		if(sequence == null || sequenceOffset <= 0) {
			return;
		}
		// A step read with t ticks holds for t more calls, and zero-tick steps are chained within
		// the same call.
		while(--frameTicks == -1) {
			if(sequenceOffset == sequence.length) {
				// A loop count of 0 repeats forever. End flags: 2 hides, 4 stops, 8 notifies
				// Battle.
				if(++loopCount >= sequence[0] && sequence[0] > 0) {
					sequenceOffset = 0;
					currentSequence = null;
					sequenceId = -1;
					if((sequence[2] & 2) > 0) {
						visible = false;
					}
					if((sequence[2] & 4) > 0) {
						stop();
					}
					if((sequence[2] & 8) > 0) {
						Battle.instance.applySprite(this, seqId);
					}
					return;
				}
				sequenceOffset = 6;
				// For types 2 and 3, frameTicks stays at -1, so the next decrement gives -2 and
				// later steps are not reached; the sequence holds its last values.
				if(sequence[1] == 2 || sequence[1] == 3) {

				} else {
					frameTicks = 0;
				}
				continue;
			}
			frameTicks = sequence[sequenceOffset++];
			int ax = 0;
			short ay = 0;
			if(sequence[1] != 4) {
				ax = sequence[sequenceOffset++];
				ay = sequence[sequenceOffset++];
			}
			if((sequence[1] & 16) > 0 || sequence[1] == 4) {
				frame = sequence[sequenceOffset];
			}
			// every step ends in its frame slot, used or not
			sequenceOffset++;
			// Horizontal motion is mirrored for horizontal-facing frames that face left.
			if((frames[frame][0] & 3) == 2 && getDirection() == 3) {
				ax = -ax;
			}
			// Low type bits 0 set the velocity and 1 add to it; other values leave velocity
			// unchanged.
			switch(sequence[1] & 15) {

				case 0:
					velocityX = ax;
                    velocityY = ay;
                    break;

				case 1:
					velocityX += ax;
                    velocityY += ay;
                    break;
			}
		}
	}

	public final void stopSequence() {
		if(currentSequence != null) {
			// -1 makes advanceSequence return early until setSequence runs again.
			sequenceOffset = -1;
			currentSequence = null;
			sequenceId = -1;
		}
	}

	public final int getBoxX() {
		int xx = 0;
		if(frame >= 0 && frame < frames.length) {
			xx = frames[frame][1];
			// Bytes 1 and 3 act as left and right edges, so facing left gives [-right, -left];
			// [-4, 10] becomes [-10, 4].
			if((forcedDirection != -1 ? forcedDirection : direction) == 3) {
				xx = -frames[frame][3];
			}
		}
		return xx;
	}

	public final int getBoxY() {
		if(!(frame >= 0 && frame < frames.length)) {
			return 0;
		}
		return frames[frame][2];
	}

	public final int getBoxWidth() {
		int w = 0;
		if(frame >= 0 && frame < frames.length) {
			w = frames[frame][3];
			if((forcedDirection != -1 ? forcedDirection : direction) == 3) {
				w = -frames[frame][1];
			}
		}
		return w;
	}

	public final int getBoxHeight() {
		if(!(frame >= 0 && frame < frames.length)) {
			return 0;
		}
		return frames[frame][4];
	}

	public static final void initTypes(final int count) {
		types = new Sprite[count];
		typeRefs = new int[count];
	}

	/**
	 * Shares arrays by reference. direction, forcedDirection, attributes and sequence state are
	 * not copied. An out-of-range typeIndex copies only the index.
	 */
	public final void copyFrom(final Sprite other) {
		typeIndex = other.typeIndex;
		if(typeIndex < 0 || typeIndex >= types.length) {
			return;
		}
		frameMasks = other.frameMasks;
		reverseBits = other.reverseBits;
		maskIndex = other.maskIndex;
		variant = other.variant;
		frames = other.frames;
		visible = other.visible;
		offsetX = other.offsetX;
		offsetY = other.offsetY;
		velocityX = other.velocityX;
		velocityY = other.velocityY;
		boxX = other.boxX;
		boxY = other.boxY;
		pivotX = other.pivotX;
		pivotY = other.pivotY;
		range = other.range;
		spread = other.spread;
		speed = other.speed;
		maxTicks = other.maxTicks;
		// Increments the prototype's counter, giving each copy a serial number within its type.
		spawnCount = ++types[typeIndex].spawnCount;
		sequences = other.sequences;
		altFrames = other.altFrames;
		frameBoxes = other.frameBoxes;
	}

	public static final void acquire(final int typeId) {
		// Acquires only on the transition from 0, so the image counts rise once per type.
		if(typeRefs[typeId] == 0) {
			typeRefs[typeId]++;
			types[typeId].adjustCounts(1);
		}
	}

	public static final void release(final int typeId) {
		if(typeRefs[typeId] > 0) {
			typeRefs[typeId]--;
			types[typeId].adjustCounts(-1);
		}
	}

	private void adjustCounts(final int delta) {
		for(int i = 0; i < frames.length; i++) {
			adjustTileCount(i, delta);
		}
	}

	private void adjustTileCount(final int frameIndex, final int delta) {
		byte[] frame = frames[frameIndex];
		int offset = 5;
		while(offset < frame.length) {
			// Skips dx and dy, then reads the big-endian tile index.
			offset += 2;
			int tile = frame[offset++] << 8 | frame[offset++] & 255;
			int img = tileTable[tile * 5 + 4] & 255;
			refCounts[img] += delta;
		}
	}

	// Drops images no longer referenced and loads the ones that became referenced.
	public static final void refreshImages() {
		// The free pass runs before the load pass and clears the base slot plus its variant slots.
		for(int i = 0, cnt = refCounts.length; i < cnt; i++) {
			if(usedByTiles[i] && refCounts[i] == 0 && images[i] != null) {
				images[i] = null;
				byte count = (byte) (flags[i] & 127);
				flags[i] = 0;
				for(int j = 0; j < count; j++) {
					images[i + j] = null;
				}
			}
		}
		Class clazz = GMIDlet.instance.getClass();
		for(int i = 0, cnt = refCounts.length; i < cnt; i++) {
			if(usedByTiles[i] && refCounts[i] > 0 && images[i] == null) {
				try {
					// Loads from resource "/s" plus the slot number; on IOException the slot stays
					// null.
					DataInputStream input = new DataInputStream(clazz.getResourceAsStream("/s" + i));
					GMIDlet.loadImages(input, images, flags, i, -1, true);
					input.close();
				} catch(IOException e) {}
			}
		}
	}
}
