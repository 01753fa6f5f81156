/*
 * Uploads a local file to a blob URL in fixed 2 MiB blocks through the Azure block-blob REST
 * calls, resuming from whatever blocks the server already holds. upload drives each attempt:
 * getBlockInfo lists the blob's committed and uncommitted blocks, and encodeBlockName gives each
 * file block a fixed id. commitBlocks puts the list of ids already present, and sendBlockContent
 * puts each missing block, streamed from the file by BlockInputStream. Both PUT calls go through
 * putResponse, which returns the HTTP status or -1. A 403 ends the whole upload, other network
 * failures only end the current attempt, and the last failure text is kept for getErrorMessage.
 */
package com.IxbeVex.SimpleForms.Uploader;

import android.net.Uri;
import android.util.Base64;

import com.IxbeVex.SimpleForms.model.exceptions.AuthenticationException;
import com.IxbeVex.SimpleForms.model.exceptions.AzureNetworkException;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UploadManager {
	/**
	 * Set to a generic text at the start of each upload and replaced with the message of the last
	 * caught failure, so it is meant to be read after upload returns false.
	 */
	private String _ErrorMessage;
	private static String TAG = "SF_azureUploadManager";
	/**
	 * Size of every block except the last; block offsets and the block count are both derived from
	 * it.
	 */
	private static final long blockLength = 1024 * 1024 * 2;

	public String getErrorMessage() {
		return _ErrorMessage;
	}

	/**
	 * Returns true only when one attempt commits the blocks found on the server and finds none
	 * missing; a null, absent or unreadable file returns false at once without touching
	 * _ErrorMessage.
	 */
	public boolean upload(File file, String bloburl) {
		if (file == null || !file.exists() || !file.canRead())
			return false;
		// The post-decrement test lets the loop run for counts 5 down to 0, so up to six attempts
		// are made.
		int tryCount = 5;
		boolean done = false;
		_ErrorMessage = "UploadManager unknown error";
		long fileLength = file.length();
		// For a 5 MiB file, 5 / 2 = 2.5 rounds up to 3 blocks; an empty file gives 0 blocks and so
		// an empty commit.
		int blocksCount = (int)Math.ceil(fileLength / (double)blockLength);
		LogManager.v(TAG, "Start uploading file " + file.getPath() + ", size " + fileLength + ", blocks " + blocksCount);
		try {
			while (tryCount-- >= 0 && !done) {
				try {
					// get blocks list

					HashMap<String, BlockInfo> blocks = getBlockInfo(bloburl);
					List<BlockInfo> needCommit = new ArrayList<>();
					List<String> blockList = new ArrayList<>();
					for (int i = 0; i < blocksCount; i++) {
						// The id depends only on the index and the block count, so the same file
						// maps to the same ids on every attempt and matches blocks left by an
						// earlier upload.
						String encodedName = encodeBlockName(i, blocksCount);
						if (blocks.containsKey(encodedName)) {
							BlockInfo bi = blocks.get(encodedName);
							if (bi.state != BlockInfo.State.Committed)
								bi.state = BlockInfo.State.Committed;
							blockList.add(encodedName);
						} else {
							BlockInfo bi = new BlockInfo(encodedName, BlockInfo.State.New, i);
							needCommit.add(bi);
						}
					}
					// Only blocks already on the server are committed here, before the missing
					// ones are sent; blocks sent below are committed by the next attempt, which is
					// why done also requires needCommit to be empty.
					boolean commited = commitBlocks(bloburl, blockList);
					// send blocks missing on the server
					for (BlockInfo bi : needCommit) {
						BlockInputStream inputStream = null;
						try {
							// The last block takes the remainder: for a 5 MiB file in 3 blocks,
							// block 2 starts at 4 MiB and is 1 MiB long.
							long len = (bi.order < blocksCount - 1) ? blockLength
									: fileLength - bi.order * blockLength;
							long start = bi.order * blockLength;
							inputStream = new BlockInputStream(file, start, len);
							sendBlockContent(bloburl, bi.Id, inputStream, len);
						} catch (AuthenticationException e) {
							throw e;
						} catch (Exception e) {
							LogManager.e(TAG, "Error upload block #" + bi.order
									+ " of file: " + file.getName(), e);
						} finally {
							if (inputStream != null)
								inputStream.close();
						}
					}
					done = commited && needCommit.isEmpty();
				} catch (AzureNetworkException e) {
					LogManager.e(TAG, "Error on blob upload", e);
					_ErrorMessage = String.format(
							"Error on blob upload: %s", e.getMessage());
				}
			}
		} catch (Throwable e) {
			LogManager.e(TAG, "Error on blob loop upload", e);
			_ErrorMessage = String.format(
					"Error on blob loop upload: %s", e.getMessage());
		}
		LogManager.v(TAG, "Uploading result: " + done);
		return done;
	}

	/**
	 * Throws AuthenticationException on 403 and AzureNetworkException on any other status than
	 * 201, including -1 when putResponse itself failed; other exceptions are only logged.
	 */
	private void sendBlockContent(String bloburl,  String blockId, InputStream content, long length) throws AuthenticationException, AzureNetworkException {
		Uri.Builder builder = Uri.parse(bloburl).buildUpon();
		builder.appendQueryParameter("comp", "block");
		builder.appendQueryParameter("blockid", blockId);
		String url = builder.build().toString();
		try {
			LogManager.v(TAG, "upload block [" + blockId + "] start");
			int responseCode = putResponse(url, null, content);
			if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
				throw new AuthenticationException("Authorization key incorrect for url: " + bloburl);
			if (responseCode != HttpURLConnection.HTTP_CREATED) {
					throw new AzureNetworkException("Network response code is " + responseCode +
							"(not " + HttpURLConnection.HTTP_CREATED + ") for url: " + bloburl);
			}
			LogManager.v(TAG, "upload block [" + blockId + "] end");
		} catch (AuthenticationException | AzureNetworkException e) {
			throw e;
		} catch (Exception e) {
			LogManager.e(TAG, "commit blocks error", e);
		}
	}

	/**
	 * Builds a BlockList document with one Latest element per id in file order and puts it with
	 * comp=blocklist; the blob's content follows that order once committed, and the result is true
	 * only on 201.
	 */
	private boolean commitBlocks (String bloburl, List<String> blockList) throws AuthenticationException, AzureNetworkException {
		Uri.Builder builder = Uri.parse(bloburl).buildUpon();
		builder.appendQueryParameter("comp", "blocklist");
		String url = builder.build().toString();
		boolean result = false;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			Element root = doc.createElement("BlockList");
			for (String bl : blockList) {
				Element el = doc.createElement("Latest");
				el.setTextContent(bl);
				root.appendChild(el);
			}
			doc.appendChild(root);
			String xmlStr = XmlMethods.DocumentToString(doc, false);
			int responseCode = putResponse(url, xmlStr, null);
			if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
				throw new AuthenticationException("Authorization key incorrect for url: " + bloburl);
			if (responseCode != HttpURLConnection.HTTP_CREATED) {
				throw new AzureNetworkException("Network response code is " + responseCode +
						"(not " + HttpURLConnection.HTTP_CREATED + ") for url: " + bloburl);
			} else {
				result = true;
			}
		} catch (AuthenticationException | AzureNetworkException e) {
			throw e;
		} catch (Exception e) {
			LogManager.e(TAG, "commit blocks error", e);
		}
		return result;
	}

	/**
	 * Returns the blob's blocks keyed by id. A 404 gives an empty map, so for a blob not yet on
	 * the server every block counts as missing; 403 and statuses other than 200 or 201 throw, and
	 * other failures are logged and return whatever was parsed so far.
	 */
	private HashMap<String, BlockInfo> getBlockInfo(String bloburl) throws AuthenticationException, AzureNetworkException {
		HashMap<String, BlockInfo> result = new HashMap<>();
		try {
			Uri.Builder builder = Uri.parse(bloburl).buildUpon();
			builder.appendQueryParameter("comp", "blocklist");
			builder.appendQueryParameter("blocklisttype", "all");
			String url = builder.build().toString();
			InputStream inputStream = null;
			URL apiURL = new URL(url);
			HttpURLConnection connection = null;
			connection = HttpConnectionManager.openConnection(apiURL);
			connection.setRequestMethod("GET");
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.setRequestProperty("x-ms-date", DateMethods.printFullUtcDate(new Date()));
			connection.setRequestProperty("x-ms-version", "2012-02-12");
			// The body is unzipped below only if the server answers with Content-Encoding gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			int responseCode = connection.getResponseCode();
			String responseHeaderValue = connection.getHeaderField("Content-Encoding");
			if (responseCode < 400) {
				inputStream = connection.getInputStream();
				if (responseHeaderValue != null && responseHeaderValue.equalsIgnoreCase("gzip"))
					inputStream = new GZIPInputStream(inputStream);
			} else {
				// The error body is parsed as well, but its document is only read when the status
				// is 200 or 201.
				inputStream = connection.getErrorStream();
				LogManager.v(TAG, "error request for url: '" + url
						+ "'. reason:" + connection.getResponseMessage());
			}
			Document doc = null;
			if (inputStream != null) {
				try {
					BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// do not expand entities from the server response
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					doc = dBuilder.parse(bufferedStream);
					doc.normalize();
				} catch (Exception e) {
					LogManager.e(TAG, "can't parse blocks list", e);
				} finally {
					try {
						inputStream.close();
					} catch (Exception e) {
						LogManager.e(TAG, "can't close blocks list stream", e);
					}
				}
			}
			connection.disconnect();
			if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
				throw new AuthenticationException("Authorization key incorrect for url: " + bloburl);
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				return result;
			}
			if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
				throw new AzureNetworkException("Network response code is " + responseCode +
						"(not " + HttpURLConnection.HTTP_OK + "," + HttpURLConnection.HTTP_CREATED + ") for url: " + bloburl);
			} else if (doc != null) {
				NodeList nl = doc.getElementsByTagName("CommittedBlocks");
				if (nl.getLength() > 0) {
					nl = nl.item(0).getChildNodes();
					if (nl.getLength() > 0) {
						for (int blockIndex = 0; blockIndex < nl.getLength(); blockIndex++) {
							BlockInfo bi = new BlockInfo();
							bi.Id = XmlMethods.getChildValue("Name", (Element) nl.item(blockIndex));
							bi.size = Integer.parseInt(XmlMethods.getChildValue("Size", (Element) nl.item(blockIndex)));
							bi.state = BlockInfo.State.Committed;
							result.put(bi.Id, bi);
						}
					}
				}
				// Uncommitted blocks are read after committed ones, so an id listed in both ends
				// up marked Uncommitted.
				nl = doc.getElementsByTagName("UncommittedBlocks");
				if (nl.getLength() > 0) {
					nl = nl.item(0).getChildNodes();
					if (nl.getLength() > 0) {
						for (int blockIndex = 0; blockIndex < nl.getLength(); blockIndex++) {
							BlockInfo bi = new BlockInfo();
							bi.Id = XmlMethods.getChildValue("Name", (Element) nl.item(blockIndex));
							bi.size = Integer.parseInt(XmlMethods.getChildValue("Size", (Element) nl.item(blockIndex)));
							bi.state = BlockInfo.State.Uncommitted;
							result.put(bi.Id, bi);
						}
					}
				}
			}
		} catch (AuthenticationException | AzureNetworkException e) {
			throw e;
		} catch (Exception e){
			LogManager.e(TAG, "can't get blocks list", e);
		}
		return result;
	}

	/**
	 * Builds a zero-padded decimal number behind the literal prefix id and Base64-encodes it
	 * without line breaks. The width grows with the block count so all ids of one file have the
	 * same length: for 3 blocks the pattern has three zeros and index 2 gives id002; for 12 blocks
	 * it has four and index 7 gives id0007.
	 */
	public String encodeBlockName(int index, int total) {
		int decimals = 1;
		int digits = (int)Math.log10(total) + decimals + 4;
		char[] charArray = new char[digits];
		charArray[0] = 'i';
		charArray[1] = 'd';
		Arrays.fill(charArray, 2, digits, '0');
		String strId = String.valueOf(charArray);
		DecimalFormat df = new DecimalFormat(strId);
		String idToEncode = df.format(index);

		return Base64.encodeToString(idToEncode.getBytes(), Base64.NO_WRAP);
	}

	public int decodeBlockName(String blockName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Sends one PUT carrying either the raw bytes of content or, when content is null, body
	 * written as UTF-8, and returns the status; any exception, including a failed connection, is
	 * logged and yields -1, which callers treat as a non-201 response.
	 */
	private int putResponse(String uri, String body, InputStream content) {
		int result = -1;
		try {
			URL apiURL = new URL(uri);
			HttpURLConnection connection = null;
			connection = HttpConnectionManager.openConnection(apiURL);
			connection.setRequestMethod("PUT");
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.setRequestProperty("x-ms-date", DateMethods.printFullUtcDate(new Date()));
			connection.setRequestProperty("x-ms-version", "2012-02-12");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			OutputStream output = null;
			try {
				output = connection.getOutputStream();
				if (content != null) {
					int n = 0;
					byte[] buffer = new byte[1024 * 4];
					while (-1 != (n = content.read(buffer))) {
						output.write(buffer, 0, n);
					}
					output.flush();
				} else {
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
							output, "UTF-8"));
					writer.write(body);
					writer.flush();
					writer.close();
				}
				output.close();
				// Cleared so the finally block does not close the stream a second time.
				output = null;
				result = connection.getResponseCode();
				if (result != HttpURLConnection.HTTP_CREATED) {
					LogManager.v(TAG, "error request for url: '" + uri + "'. reason:" + connection
							.getResponseMessage());
				}
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
						LogManager.e(TAG, "can't close put stream", e);
					}
				}
				connection.disconnect();
			}
		} catch (Exception e) {
			LogManager.e(TAG, "put to server fail", e);
		}
		return result;
	}

	/**
	 * Id is the encoded block name, order the block's index in the file for blocks created by
	 * upload, and size the length the server reported for listed blocks.
	 */
	static public class BlockInfo {
		public String Id;
		public String hash;
		public int size;
		public int order;
		public State state;
		public enum State {
			New,
			Committed,
			Uncommitted;
		}
		public BlockInfo() {
		}
		public BlockInfo(String Id, State state, int order) {
			this.Id = Id;
			this.state = state;
			this.order = order;
		}
	}
}
