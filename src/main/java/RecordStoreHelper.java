/*
 * Wraps one MIDP RecordStore and opens and closes it on every call, so no handle is held between
 * operations. A zero-based slot index n maps to record ID n+1. A write at an index equal to the
 * record count appends, and a lower index overwrites. Strings pass through the configured
 * encoding, which is UTF-8 by default, and ints are stored as decimal text. Failures are printed
 * and swallowed, so callers get null, 0, false or no effect.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 管理存储的类型
 */
public final class RecordStoreHelper {
	
	private String storeName;
    /**
     * privateAuth selects AUTHMODE_PRIVATE over AUTHMODE_ANY, and writable is passed as the open
     * call's write flag; both are ignored when useSuite is set.
     */
    private boolean privateAuth;
    private boolean writable;
    private boolean useSuite;
	private String vendorName;
	private String suiteName;
	private String encoding;
	
	/**
	 * Opens in private mode, without write access for other suites; val is not read.
	 */
	public RecordStoreHelper(String name, byte val) {
		storeName = name;
		privateAuth = true;
		writable = false;
		useSuite = false;
		encoding = "UTF-8";
	}
	
	/**
	 * Opens in shared AUTHMODE_ANY mode, with write access for other suites.
	 */
	public RecordStoreHelper(String name) {
		storeName = name;
		privateAuth =false;
		writable = true;
		useSuite = false;
		encoding = "UTF-8";
	}

	/**
	 * The vendor and suite form of openRecordStore never creates the store, so it must already
	 * exist.
	 */
	public RecordStoreHelper(String name, String vendor, String suite) {
		storeName = name;
		vendorName = vendor;
		suiteName = suite;
		useSuite = true;
		encoding = "UTF-8";
	}

	/**
	 * 设置该存储文本的字符编码
	 * @param encoding
	 */
	public final void setEncoding(String encoding) {
		// A null encoding makes reads and writes use the platform default charset.
		this.encoding = encoding;
	}
	
	private static void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 写入字符串至存储列表
	 * @param string
	 * @param index
	 */
	public final void writeString(String string, int index) {
		try {
			byte[] data;
			if (encoding != null) {
				data = string.getBytes(encoding);
			} else {
				data = string.getBytes();
			}
			writeRecord(data, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入byte字节数组到存储列表
	 * @param data
	 * @param index
	 */
	public final void writeRecord(byte[] data, int index) {
		RecordStore store = null;
		try {
			//按套件信息或授权模式打开记录存储
			if (useSuite) {
				store = RecordStore.openRecordStore(storeName, vendorName,
						suiteName);
			} else {
				// createIfNecessary is true, so the first write creates the store.
				store = RecordStore.openRecordStore(storeName, true,
						(privateAuth ? RecordStore.AUTHMODE_PRIVATE : RecordStore.AUTHMODE_ANY), writable);
			}
			//返回当前记录存储中的记录数 
			int num = store.getNumRecords();
			// With 3 records, index 3 appends as ID 4, index 1 overwrites ID 2, and index 4
			// throws; the exception is caught and printed below.
			if ((index < 0) || (index > num)) {
				throw new IndexOutOfBoundsException("bad index");
			}
			if (index + 1 > num) {
				//向存储器添加一条新的记录
				store.addRecord(data, 0, data.length);
			} else {
				//设置当前记录存储中某条记录的内容
				store.setRecord(index + 1, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}
	
	public final void writeInt(int val) {
		// Always targets slot 7, so at least 7 records must already exist; with exactly 7 it
		// appends as record 8.
		writeString(String.valueOf(val), 7);
	}
	
	/**
	 * 读取存储
	 * @param index
	 * @return
	 */
	public final byte[] readRecord(int index) {
		byte[] buf = null;
		RecordStore store = null;
		try {
			if (useSuite) {
				store = RecordStore.openRecordStore(storeName, vendorName,
						suiteName);
			} else {
				store = RecordStore.openRecordStore(storeName, true,
						(privateAuth ? RecordStore.AUTHMODE_PRIVATE : RecordStore.AUTHMODE_ANY), writable);
			}
			int num = store.getNumRecords();
			// An empty store returns null before the index check, so any index, even a negative
			// one, gives null.
			if (num == 0) {
				return null;
			}
			// Index 0 passes whenever records exist; with 3 records, 0..2 are valid and 3 throws.
			if ((index < 0) || (index > 0 && index >= num)) {
				throw new IndexOutOfBoundsException("bad index");
			}
			return store.getRecord(index + 1);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
		// Reached only after a caught failure, so every error returns null.
		return buf;
	}

	/**
	 * 从存储获取字符串
	 * @param index
	 * @return
	 */
	public final String readString(int index) {
		String result = null;
		byte[] data = readRecord(index);
		if (data != null) {
			try {
				if (encoding != null) {
					result = new String(data, encoding);
				} else {
					result = new String(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An unsupported encoding falls back to default decoding of the same bytes.
				try {
					result = new String(data);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public final int readInt(int index) {
		int value = 0;
		String text = readString(index);
		if (text != null) {
			try {
				// Missing or non-numeric text returns 0, which looks the same as a stored 0.
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	/**
	 * 删除一个记录存储
	 */
	public final void deleteStore() {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断list是否为空
	 * @return
	 */
	public final boolean isEmpty() {
		// Any read failure also counts as empty, because readRecord returns null.
		if (readRecord(0) == null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 当前记录存储能否打开
	 */
	public final boolean canOpen() {
		RecordStore store = null;
		try {
			if (useSuite) {
				store = RecordStore.openRecordStore(storeName, vendorName,
						suiteName);
			} else {
				// createIfNecessary is false here, so checking for a store never creates it.
				store = RecordStore.openRecordStore(storeName, false,
						(privateAuth ? RecordStore.AUTHMODE_PRIVATE : RecordStore.AUTHMODE_ANY), writable);
			}
		} catch (RecordStoreNotFoundException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (store != null)
				closeStore(store);
		}
		return true;
	}
}
