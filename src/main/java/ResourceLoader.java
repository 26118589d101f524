/*
 * Loads numbered resources from package files that together form one continuous data stream.
 * loadIndex reads the package sizes and each resource's global offset; requestResource marks
 * wanted indexes, and setResourceTypes supplies one StreamLoader per type code. preloadResources
 * drops objects that are loaded but no longer requested. It then either loads every requested one
 * in a single pass or, in batch mode, leaves continueLoading to load them one time slice per call.
 * The remaining methods read values, grids and drawing from the FrameSet and SpriteLayer objects
 * held in resources.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

//读取资源。
public final class ResourceLoader {

	private int packageCount;         // 包个数
	private int[] packageSizes;       // 每个包的大小
	private int totalDataSize;        // 所有数据加起来的大小
	private int resourceCount;        // 资源个数
	private int[] resourceOffsets;    // 每个资源的偏移量，用来算长度和查找

	/**
	 * Null at an index until it is loaded; loadIndex and reset clear every entry, and
	 * preloadResources clears those no longer requested.
	 */
	StreamLoader[] resources;         // 每个下标位置放对应资源的对象
	private boolean[] requested;      // 标记哪些资源申请要加载了

	private StreamLoader[] resourceTypes;  // 能加载哪几种资源（比如要能读图片，就要有图片加载器）

	private int currentPackage;       // 当前正在读第几个包

	private int currentPackageStart;  // 当前包在总数据里的起始位置

	public long[] tags;

	private int resumeIndex;          // 下次从哪个资源继续加载（分帧用的）

	private String currentFileName;   // 当前要打开的文件名
	private String filePrefix;        // the package files' name before their number

	public boolean preloading;        // 是不是预加载状态
	public int loadedCount;           // 已经加载了多少个资源
	public int requestedCount;        // 总共需要加载多少个

	public boolean batchMode;         // 是不是分帧模式（由continueLoading逐步加载）
	public int preloadCount;          // 预加载时一共要加载多少个
	public int timeSliceMs;           // 每次分帧加载的时间切片（毫秒）

	/**
	 * SpriteLayer taken from resource 0 when useHeader is set; readHeaderValue uses it to encode a
	 * cell as a resource and frame index.
	 */
	private SpriteLayer header;
	public boolean useHeader;
	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	private DataInputStream currentStream = null;  // 当前打开的文件

	public ResourceLoader() {
		currentPackage = 0;
		currentPackageStart = 0;
		timeSliceMs = 10;
		requestedCount = 0;
		preloadCount = 0;
	}

	/**
	 * Reallocates the request flags and loaded objects empty, so earlier loads and requests are
	 * lost. The first int is ignored; on failure the error is printed and the arrays may be left
	 * partly filled.
	 */
	public void loadIndex(String nameUrl) {
		String tempUrl = "";
		tempUrl = nameUrl + ".bin";
		DataInputStream in = null;
		try {
			in = new DataInputStream(GameScreen.openResource(
					GameScreen2.getSettings().getMidlet()
							.getClass(), tempUrl));

			in.readInt();
			packageCount = in.readInt();
			GameScreen2.getSettings();
			new StringBuffer().append("nPackage:").append(packageCount)
					.toString();

			if (packageSizes != null) {
				packageSizes = null;
				packageSizes = new int[packageCount];
			} else {
				packageSizes = new int[packageCount];
			}
			totalDataSize = 0;
			for (int i = 0; i < packageCount; i++) {
				packageSizes[i] = in.readInt();
				totalDataSize += packageSizes[i];
			}

			resourceCount = in.readInt();
			GameScreen2.getSettings();
			new StringBuffer().append("nRes:").append(resourceCount).toString();

			if (resourceOffsets != null) {
				resourceOffsets = null;
				resourceOffsets = new int[resourceCount];
			} else {
				resourceOffsets = new int[resourceCount];
			}

			if (requested != null) {
				requested = null;
				requested = new boolean[resourceCount];
			} else {
				requested = new boolean[resourceCount];
			}

			if (resources != null) {
				resources = null;
				resources = new StreamLoader[resourceCount];
			} else {
				resources = new StreamLoader[resourceCount];
			}

			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = in.readInt();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}

			} catch (Exception e) {
				GameScreen2.getSettings();
			}
		}
	}

	/**
	 * A repeated index returns early, so no index is counted twice. preloading, set by
	 * preloadResources and cleared only when continueLoading finishes, decides which counter
	 * grows.
	 */
	public void requestResource(int index) {
		if (requested[index] == true)
			return;
		requested[index] = true;

		if (preloading == true)
			preloadCount++;
		else
			requestedCount++;
	}

	/**
	 * reset the bitmap
	 * 
	 */
	public void reset() {
		for (int i = 0; i < requested.length; i++) {
			requested[i] = false;
			resources[i] = null;
		}
	}

	/**
	 * Needs loadIndex and setResourceTypes first; with no loaders registered it returns having
	 * only set preloading.
	 */
	public void preloadResources(String bnimg) {
		preloading = true;

		if (resourceTypes == null || resourceTypes.length == 0) {
			GameScreen2.getSettings();
			return;
		}
		int i;
		// Frees objects whose index is no longer requested before any package is opened, letting
		// the following gc reclaim them.
		for (i = 0; i < requested.length; i++) {
			if (requested[i] || resources[i] == null) {
				continue;
			}
			GameScreen2.getSettings();
			new StringBuffer().append("unload:").append(i).toString();
			resources[i] = null;
		}
		System.gc();

		try {
			filePrefix = bnimg;
			currentFileName = bnimg + 0 + ".bin";
			currentStream = new DataInputStream(GameScreen.openResource(
					GameScreen2.getSettings().getMidlet()
							.getClass(), currentFileName));
			currentPackage = 0;
			currentPackageStart = 0;
			if (batchMode == true) {
				loadedCount = 0;
				resumeIndex = 0;
			} else {
				// Indexes are visited in order and the stream only moves forward, by loading,
				// skipping or reopening a later package, so resource offsets must rise with the
				// index.
				for (i = 0; i < requested.length; i++) {
					if (requested[i] == true && resources[i] == null) {
						if (resourceOffsets[i] < currentPackageStart) {
							GameScreen2.getSettings();
							new StringBuffer()
									.append("Data Error:resource ").append(i)
									.append(" had been skiped").toString();
						}

						// 如果资源不在当前包，读新包
						if (resourceOffsets[i] >= currentPackageStart
								+ packageSizes[currentPackage]) {
							// 关掉当前包
							if (currentStream != null) {
								currentStream.close();
								currentStream = null;
							}

							// 找资源在哪个包
							currentPackage = findPackage(resourceOffsets[i]);
							currentPackageStart = getPackageStart(currentPackage);

							currentFileName = bnimg + currentPackage + ".bin";
							// Opens the package holding the resource and skips from its start to
							// the resource; for example, a package start of 1000 and an offset of
							// 1200 skip 200 bytes.
							currentStream = new DataInputStream(
									GameScreen.openResource(
											GameScreen2
													.getSettings().getMidlet()
													.getClass(),
											currentFileName));
							// 跳到资源开始位置
							currentStream.skipBytes(resourceOffsets[i]
									- currentPackageStart);
						}

						// The stored length includes the leading type byte, so the loader gets
						// resLen - 1 and has to consume exactly that many bytes for the next
						// resource to start where the stream stands.
						int resLen = getResourceLength(i);
						int resType = currentStream.readByte();
						resources[i] = resourceTypes[resType].load(
								currentStream, resLen - 1);
					} else {
						int resLen = getResourceLength(i);
						currentStream.skipBytes(resLen);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (batchMode == false) {
				try {
					if (useHeader == true) {
						header = (SpriteLayer) resources[0];
					}
					if (currentStream != null) {
						currentStream.close();
						GameScreen2.getSettings();
						currentStream = null;

						System.gc();
					}
				} catch (Exception e) {
					GameScreen2.getSettings();
				}
			}
		}
	}

	/**
	 * Call repeatedly after a batch-mode preloadResources. Each call resumes at resumeIndex, loads
	 * at least one pending resource, and returns after the first load that brings elapsed time to
	 * timeSliceMs. With the default 10 ms and 4 ms loads, the third load ends the call. Exceptions
	 * are swallowed.
	 */
	public void continueLoading() {
		int i;
		try {
			// Reaching the target ends the batch: the counters and preloading are cleared, the
			// header is taken from resource 0 if useHeader is set, and the stream is closed.
			if (loadedCount >= requestedCount + preloadCount) {

				preloading = false;
				requestedCount = 0;
				preloadCount = 0;
				if (useHeader == true) {
					header = (SpriteLayer) resources[0];
				}
				if (currentStream != null) {
					currentStream.close();
					currentStream = null;
				}

				return;
			}

			long begin = 0;
			long curTime = 0;
			begin = GameScreen.currentTime();
			for (i = resumeIndex; i < requested.length; i++) {
				if (requested[i] == true && resources[i] == null) {
					if (resourceOffsets[i] < currentPackageStart) {
						GameScreen2.getSettings();
						new StringBuffer().append("Data Error:resource ")
								.append(i).append(" had been skiped")
								.toString();
					}
					// 如果资源不在当前包，读新包
					if (resourceOffsets[i] >= currentPackageStart
							+ packageSizes[currentPackage]) {
						// 关掉当前包
						if (currentStream != null) {
							currentStream.close();
							currentStream = null;
						}
						// 找资源在哪个包并读新包
						currentPackage = findPackage(resourceOffsets[i]);
						currentPackageStart = getPackageStart(currentPackage);
						// Later packages are named from filePrefix, stored by preloadResources.
						currentFileName = filePrefix + currentPackage + ".bin";
						currentStream = new DataInputStream(
								GameScreen.openResource(
										GameScreen2
												.getSettings().getMidlet()
												.getClass(),
										currentFileName));
						// 跳到资源开始位置
						currentStream.skipBytes(resourceOffsets[i]
								- currentPackageStart);
					}

					int resLen = getResourceLength(i);
					int n = currentStream.readByte();

					GameScreen2.getSettings();
					new StringBuffer().append("loadRes index: ").append(i)
							.append("  res type:").append(n)
							.append(" resLen:").append(resLen).toString();

					resources[i] = resourceTypes[n].load(currentStream,
							resLen - 1);
					loadedCount++;
					curTime = 0;
					curTime = GameScreen.currentTime();
					if (curTime - begin >= timeSliceMs
							|| i == requested.length - 1) {

						// At the last index, loadedCount is forced to the target, so the next call
						// takes the finishing branch.
						resumeIndex = i + 1;
						if (i == requested.length - 1) {
							loadedCount = requestedCount + preloadCount;
						}
						return;
					}
				} else {
					int resLen = getResourceLength(i);
					currentStream.skipBytes(resLen);
					if (i == requested.length - 1) {
						resumeIndex = i + 1;
						loadedCount = requestedCount + preloadCount;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public StreamLoader getResource(int ind) {
		return resources[ind];
	}

	public void setResourceTypes(final StreamLoader[] rns) {
		resourceTypes = rns;
	}

	// 高16位是资源下标，低8位是帧下标
	private int readHeaderValue(Cell la) {
		int typeGroup = 0;
		try {
			typeGroup = header.encodeFrame(la);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return typeGroup;
	}

	/**
	 * For example, a header value of 0x00030007 gives resource 3, frame 7; bits 8 to 15 are
	 * ignored. If the header lookup fails, resource 0 frame 0 is read; any other failure returns
	 * 0.
	 */
	public int readValue(Cell la) {
		int result = 0;
		try {

			int typeGroup = readHeaderValue(la);
			int type = 0xffff & typeGroup >> 16;
			int cellIndex = 0xff & typeGroup;
			result = ((FrameSet) resources[type]).getFrameValue(cellIndex);

		} catch (Exception e) {
			GameScreen2.getSettings();
		}
		return result;
	}

	public int readValueAt(int index, int frameIndex) {
		int result = 0;
		try {
			result = ((FrameSet) resources[index]).getFrameValue(frameIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getLength(int i) {
		int result = 0;
		try {
			result = ((FrameSet) resources[i]).getFrameCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the subFrames of entry x in frame cellIndex of that FrameSet, or null on any
	 * failure.
	 */
	public short[][] readGrid(Cell la, int x) {
		int typeGroup = 0, type = 0, cellIndex = 0;

		try {

			typeGroup = readHeaderValue(la);
			type = 0xffff & typeGroup >> 16;
			cellIndex = 0xff & typeGroup;
			return ((FrameSet) resources[type]).frames[cellIndex].frames[x].subFrames;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int readSubValue(Cell la, int x, int y) {
		// Returns 0 without reading whenever the stamp check fails.
		if(GameScreen.isCheck0Failed())
			return 0;		
		int result = 0;
		int typeGroup = 0, type = 0, cellIndex = 0;
		try {

			typeGroup = readHeaderValue(la);
			type = 0xffff & typeGroup >> 16;
			cellIndex = 0xff & typeGroup;
			result = ((FrameSet) resources[type]).getFrameCell(cellIndex, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The cast is outside the try, so a non-FrameSet resource throws ClassCastException to the
	 * caller, while a null one yields 0.
	 */
	public int readIndexedValue(int index, int frame, int cell, int value) {
		int result = 0;
		FrameSet frameSet = ((FrameSet) resources[index]);

		try {

			result = frameSet.getFrameCell(frame, cell, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void draw(Graphics g, int resId, int frame, int group, int x, int y) {

		((FrameSet) resources[resId]).drawFrame(g, frame, group, x, y);

	}

	/**
	 * Needs header, which is only set when useHeader is true at the end of loading.
	 */
	public void drawAt(Graphics g, int group, int x, int y, Cell cell) {

		header.drawSprite(g, group, x, y, cell.getCount(), cell);

	}

	// 计算资源长度 = 下一个偏移 - 当前偏移
	private int getResourceLength(int i) {
		int resLen = 0;
		// For example, offsets 0, 120 and 300 with totalDataSize 450 give lengths 120, 180 and
		// 150.
		if (i < resourceCount - 1) {
			resLen = resourceOffsets[i + 1] - resourceOffsets[i];
		} else {
			resLen = totalDataSize - resourceOffsets[i];
		}
		return resLen;
	}

	// 根据偏移量找资源在哪个包里
	private int findPackage(int offset) {
		// Returns the first package whose running end passes the offset; sizes 1000 and 800 put
		// offset 1200 in package 1. An offset at or past the total yields 0.
		int sum = 0;
		int pkgIndex = 0;
		for (int i = 0; i < packageCount; i++) {
			sum += packageSizes[i];
			if (offset < sum) {
				pkgIndex = i;
				break;
			}
		}
		return pkgIndex;
	}

	// 获取某个包的起始位置 = 所有前面包的大小之和
	private int getPackageStart(int pkgIndex) {
		int start = 0;
		for (int i = 0; i < pkgIndex; i++) {
			start += packageSizes[i];
		}
		return start;
	}
}
