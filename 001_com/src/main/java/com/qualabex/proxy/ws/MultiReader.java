/*
 * Presents an array of readers as one continuous character stream, reading each reader in turn
 * until it reports end of stream.
 */
package com.qualabex.proxy.ws;

import java.io.IOException;
import java.io.Reader;

public class MultiReader extends Reader {
	private Reader[] mReaders = null;
	private int mReader = 0;
	
	public MultiReader(Reader[] readers) {
		mReaders = readers;
	}
	
	@Override
	public void close() throws IOException {
		for (int i=0; i < mReaders.length; i++) {
			mReaders[i].close();
		}		
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// All readers are exhausted.
		if (mReader >= mReaders.length) return -1;
		int charsRead = -1;
		// Moves past exhausted readers within one call, so -1 is returned only after the last
		// reader ends.
		do {
			charsRead = mReaders[mReader].read(cbuf, off, len);
			if (-1 == charsRead) mReader++;
		} while ( (-1 == charsRead) && (mReader < mReaders.length) );
		return charsRead;
	}

}
