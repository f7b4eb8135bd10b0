package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Stores and loads persistable object to Record Store
 */
public final class RecordStoreUtil
{
	
	/**
	 * Record layout is a UTF header "name + versionPrefix + version" followed by the object's
	 * data. A missing record or a name mismatch falls back to defaults. A version mismatch goes
	 * through readOldVersion. A read failure sets defaults and then throws.
	 */
	public static void load(Persistable obj) throws IOException
	{
		
		byte[] data = readRecord(obj.getStoreName());
		
		if (data == null)
		{
			// nothing could be read, use default values
			obj.setDefaults();
			return;
		}
		
		// Try to read the data for obj from the data input stream
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		String name;
		String savedName;
		String version;
		String savedVersion;
		try
		{
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			
			// Check object name and its version information in the data
			String header = obj.getHeader();
			name = getObjectName(header);
			version = getObjectVersion(header);
			String savedHeader = dis.readUTF();
			savedName = getObjectName(savedHeader);
			savedVersion = getObjectVersion(savedHeader);
			
			if (!name.equals(savedName)) // The read object doesn't match the written one
			{
				Logger.log("Error loading object " + name + ": Found " + savedName + " instead.", 5);
				obj.setDefaults(); // Use default values
				return;
			}
			
			if (!version.equals(savedVersion)) // Incompatible version
			{
				Logger.log("Error loading object " + name + ": Expected version: " + version + ", RMS version: " + savedVersion, 5);

				if (!obj.readOldVersion(dis))
				{
					// could not load the stored version, so use default values instead
					Logger.log("Initializing default values for object " + name, 5);
					obj.setDefaults(); // Use default values
					return;
				}

				// managed to load the stored version
				Logger.log("Succeeded anyway in loading version " + savedVersion, 5);
			} else
			{
				obj.read(dis);
			}
		} catch (Exception e)
		{
			Logger.log("Exception caught while loading from RMS, using default values",
					5);
			// Use default values
			obj.setDefaults();
			// Defaults are already set here, so obj is usable even if the caller ignores the
			// exception.
			throw new IOException("Error while reading from RMS");
		} finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				} catch (IOException e)
				{
					// no need to do anything here
				}
			}
			if (dis != null)
			{
				try
				{
					dis.close();
				} catch (IOException e)
				{
					// no need to do anything here
				}
			}
		}

	}
	
	/**
	 * Only record id 1 is used, the first id a RecordStore assigns. The store is opened without
	 * creating it, and any failure, including a missing store, yields null.
	 */
	private static byte[] readRecord(String rs_name)
	{
		byte[] data = null;
		try
		{
			RecordStore rs = null;
			try
			{
				rs = RecordStore.openRecordStore(rs_name, false);
				int numRecords = rs.getNumRecords();
				if (numRecords > 0)
				{
					data = rs.getRecord(1);
				}
			} finally
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
		} catch (Exception re)
		{
		}
		return data;
	}
	
	/**
	 * Writes header plus data to record 1, adding the record on first save so it always has id 1.
	 * Failures become an IOException that passes through sneakyThrow, because save declares none.
	 */
	public static void save(Persistable obj)
	{
		try
		{
			ByteArrayOutputStream baos = null;
			try
			{
				baos = new ByteArrayOutputStream();
				DataOutputStream dos = null;
				try
				{
					dos = new DataOutputStream(baos);
					dos.writeUTF(obj.getHeader());
					obj.write(dos);
					dos.flush();
					
					String rs_name = obj.getStoreName();
					
					byte[] data = baos.toByteArray();
					
					RecordStore rs = null;
					try
					{
						rs = RecordStore.openRecordStore(rs_name, true);
						
						// saved info is totally overwritten
						if (rs.getNumRecords() == 0)
						{
							rs.addRecord(data, 0, data.length);
						} else
						{
							rs.setRecord(1, data, 0, data.length);
						}
					} finally
					{
						if (rs != null)
						{
							rs.closeRecordStore();
						}
					}
				} finally
				{
					if (dos != null)
					{
						try
						{
							dos.close();
						} catch (Exception e)
						{
						} // no need to do anything, data still saved anyways
					}
				}
				
			} catch (Exception e)
			{
				Logger.logError(obj.getClass(), e, "Error while saving to RMS");
				e.printStackTrace();
				throw new IOException ("Error while saving to RMS");
				
			} finally
			{
				if (baos != null)
				{
					try
					{
						baos.close();
					} catch (Exception e)
					{
					} // no need to do anything, data still saved anyways
				}
			}
		} catch (Throwable t)
		{
			// passes the IOException on without declaring it
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Text before the first versionPrefix. A header without the prefix yields a timestamped marker
	 * that differs from any well-formed name, so load uses defaults.
	 */
	private static String getObjectName(String str)
	{
		int pos = str.indexOf(VersionController.versionPrefix);
		if (pos > -1)
		{
			return str.substring(0, pos);
		} else
		{
			return "ERROR - Corruptedheader." + System.currentTimeMillis();
		}
	}
	
	private static String getObjectVersion(String str)
	{
		int pos = str.indexOf(VersionController.versionPrefix);
		if (pos > -1)
		{
			return str.substring(pos + VersionController.versionPrefix.length());
		} else
		{
			return "ERROR - Corruptedheader." + System.currentTimeMillis();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the checked throwable leaves unchanged. The return type lets
		// callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
