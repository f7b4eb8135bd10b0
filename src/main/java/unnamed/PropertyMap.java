package unnamed;

/*
 * Trie-tree implementation mapping strings, or ranges of strings, to objects.
 */

public final class PropertyMap
{
	private TrieNode map;
	int count = 0;

	public PropertyMap()
	{
		map = new TrieNode(this, (char) 0);
	}

	/**
	 * @throws NullPointerException if the key or the object is null
	 */
	public final Object put(String key, Object obj)
	{
		// Null keys and values are rejected, so a stored value is never null.
		if (obj == null || key == null)
		{
			throw new NullPointerException("Key or Object are null");
		} else
		{
			return map.put(key, obj);
		}
	}

	/**
	 * Looks up the characters start..end-1 of key. It requires 0 <= start <= end <= key.length(),
	 * and start == end is accepted.
	 */
	public final Object getRange(String key, int start, int end)
	{
		if (key == null)
		{
			throw new NullPointerException("Key is null");
		} else if (start < 0 || end > key.length())
		{
			throw new ArrayIndexOutOfBoundsException(
					"Check first/last parameters");
		} else if (start > end)
		{
			throw new IllegalArgumentException("first > last");
		}
		return map.get(key, start, end);
	}

	public final void freeze()
	{
		map.toArray();
	}
}
