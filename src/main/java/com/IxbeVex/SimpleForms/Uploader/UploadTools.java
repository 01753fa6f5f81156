/*
 * Gets an upload destination from the form API and writes a file or a string to it, reporting the
 * outcome through a ResponseHandler. getInstance builds one shared instance bound to the default
 * API address, which selectMobileServiceClient can switch. sendInfoToBLOB asks the BlobAccess
 * endpoint for an upload URL and hands it to saveInfoBody, which starts a background task: URLs on
 * core.windows.net go to the Azure task, all others to the S3 task. sendQueueNotification posts a
 * JSON object to the PostQueue endpoint. Each path reports its result through sendSuccess or
 * sendError on the handler.
 */
package com.IxbeVex.SimpleForms.Uploader;

import android.net.Uri;
import android.os.AsyncTask;

import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class UploadTools {
	private static final String TAG = "SF_AzureTools";

	private static UploadTools mInstance = null;
	/**
	 * Base API address ending in a slash, to which endpoint names are appended.
	 */
	private String apiUrl;

	/**
	 * The first call creates the instance and selects the non-stage address; later calls return
	 * the same instance with whatever address was chosen since.
	 */
	public static UploadTools getInstance() {
		if (mInstance == null) {
			mInstance = new UploadTools();
			try {
				mInstance.selectMobileServiceClient("default");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mInstance;
	}

	/**
	 * Selects the API endpoint; "stage" picks the staging server.
	 * @param storageAccount environment name
	 */
	public void selectMobileServiceClient(String storageAccount){
		// Any name other than stage, including default, selects the non-stage address.
		if (storageAccount.equals("stage")) {
			apiUrl = "https://api-stage.example:8080/api/";
		} else {
			apiUrl = "https://api.example/api/";
		}
	}

	/**
	 * Posts a queue notification to the API
	 */
	public void sendQueueNotification(JsonObject data, ResponseHandler handler) {
		// Runs the request on the calling thread; only status 200 reports success, and any
		// exception, including a connection failure, reports a fixed error text.
		try
		{
			URL apiURL = new URL(apiUrl + "PostQueue");
			HttpURLConnection connection = HttpConnectionManager.openConnection(apiURL);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			OutputStream output = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					output, "UTF-8"));
			writer.write(data.toString());
			writer.flush();
			writer.close();
			output.close();
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				handler.sendSuccess(null);
			} else {
				handler.sendError("Queue notification failed");
			}
			connection.disconnect();
		} catch (Throwable ex){
			LogManager.e(TAG, "sendQueueNotification", ex);
			handler.sendError("Queue notification failed with Exception");
		}
	}

	/**
	 * Client get Info to upload file or save string to blob storage
	 */
	public void sendInfoToBLOB(String access, String guid, Object info, ResponseHandler handler) {
		// The GET runs on the calling thread; on 200 the whole response body is taken as the
		// destination URL, otherwise that body becomes the error message.
		try
		{

			Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
			builder.appendPath("BlobAccess");
			builder.appendQueryParameter("guid", guid);
			builder.appendQueryParameter("type", access);

			URL apiURL = new URL(builder.build().toString());
			HttpURLConnection connection = HttpConnectionManager.openConnection(apiURL);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Expect", "100-continue");
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			int responseCode = connection.getResponseCode();
			InputStream inputStream = null;
			// Responses with status 400 and up carry their body on the error stream, so it is read
			// from there.
			if (responseCode < 400) {
				inputStream = connection.getInputStream();
			} else {
				inputStream = connection.getErrorStream();
			}
			// reading response
			char[] buffer = new char[2048];
			int len = 0;
			StringBuilder body = new StringBuilder();
			boolean b = true;
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			// Reads to end of stream in chunks of up to 2048 chars, appending only the chars
			// actually read.
			while (b) {
				len = reader.read(buffer, 0, 2048);
				if (len < 0) {
					b = false;
				} else {
					body.append(buffer, 0, len);
				}
			}
			reader.close();
			String res = body.toString();
			inputStream.close();
			connection.disconnect();
			if (responseCode != 200) {
				handler.sendError(res);
				return;
			}
			saveInfoBody(res, guid, info, handler);
		} catch (Throwable ex) {
			handler.sendError(ex.getMessage());
		}
	}

	/**
	 * save file or info to blob
	 */
	private void saveInfoBody(String uri, String guid, Object info, ResponseHandler handler) {
		// The provider is chosen from the URL text alone: any URL containing core.windows.net/
		// goes to the Azure task, and every other URL is treated as S3.
		if (uri.contains("core.windows.net/")) {
			// Azure storage
			uploadBlobAzure uploader = new uploadBlobAzure();
			uploader.uri = uri;
			uploader.info = info;
			uploader.handler = handler;
			uploader.documentId = guid;
			// The task runs on the shared thread pool, so the handler is called from a background
			// thread and this method returns before the upload ends.
			uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Amazon storage
			uploadBlobS3 uploader = new uploadBlobS3();
			uploader.uri = uri;
			uploader.info = info;
			uploader.handler = handler;
			uploader.documentId = guid;
			uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * upload info to blob storage
	 */
	private static class uploadBlobAzure extends AsyncTask<Void, Void, Void> {
		/**
		 * Set by saveInfoBody before the task starts; info is expected to be a File or a String.
		 */
		public String uri;
		public Object info;
		public ResponseHandler handler;
		public String documentId;

		public uploadBlobAzure() {
		}

		/**
		 * Upload info to blob storage
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A File goes through the resumable block upload in UploadManager; only a String
				// is sent below as one whole-blob PUT.
				if (info instanceof File) {
					UploadManager uploadManager = new UploadManager();
					boolean res = uploadManager.upload((File)info, uri);
					if(res) {
						handler.sendSuccess(null);
					} else {
						handler.sendError(uploadManager.getErrorMessage());
					}
					return null;
				}
				URL apiURL = new URL(uri);
				HttpURLConnection connection = HttpConnectionManager.openConnection(apiURL);
				connection.setRequestMethod("PUT");
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("x-ms-date", DateMethods.printFullUtcDate(new Date()));
				connection.setRequestProperty("x-ms-version", "2019-02-02");
				// The blob-type header makes this a single-request block blob put, which the
				// service answers with 201 on success.
				connection.setRequestProperty("x-ms-blob-type", "BlockBlob");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				if (info instanceof String) {
					OutputStream output = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
							output, "UTF-8"));
					writer.write((String)info);
					writer.flush();
					writer.close();
					output.close();

				} else {
					throw new Exception("Unsupported blob type");
				}
				int responseCode = connection.getResponseCode();
				// Success here is 201, unlike the S3 task, which expects 200; on failure the error
				// body is logged and the status message is reported.
				if (responseCode == 201) {
					handler.sendSuccess(null);
				} else {
					InputStream errorStream = connection.getErrorStream();
					if (errorStream != null) {
						LogManager.d(TAG, readStream(errorStream));
						errorStream.close();
					}
					handler.sendError("Server response code: " + connection.getResponseMessage());
				}
				connection.disconnect();
				return null;
			} catch (Exception ex) {
				LogManager.e(TAG, "Error at azure upload!", ex);
				handler.sendError(ex.getMessage());
				return null;
			}
		}

		protected void onPostExecute() {
		}
	}

	/**
	 * upload info to blob storage
	 */
	private static class uploadBlobS3 extends AsyncTask<Void, Void, Void> {
		/**
		 * Same fields as the Azure task, likewise set by saveInfoBody.
		 */
		public String uri;
		public Object info;
		public ResponseHandler handler;
		public String documentId;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL apiURL = new URL(uri);
				HttpURLConnection connection = HttpConnectionManager.openConnection(apiURL);
				connection.setRequestMethod("PUT");
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				if (info instanceof String) {
					OutputStream output = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
							output, "UTF-8"));
					writer.write((String)info);
					writer.flush();
					writer.close();
					output.close();
				} else if (info instanceof File) {
					File file = (File) info;
					if (!file.exists() || !file.canRead())
						 throw new Exception("File not found");
					OutputStream output = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
							output, "UTF-8"));
					FileInputStream inputStream = new FileInputStream(file);
					try {
						int n = 0;
						byte[] buffer = new byte[1024 * 4];
						while (-1 != (n = inputStream.read(buffer))) {
							output.write(buffer, 0, n);
						}
					} finally {
						inputStream.close();
						writer.flush();
						writer.close();
						output.close();
					}
				}
				else {
					throw new Exception("Unsupported blob type");
				}
				int responseCode = connection.getResponseCode();

				// Only 200 counts as success for this provider.
				if (responseCode == 200) {
					handler.sendSuccess(null);
				} else {
					InputStream errorStream = connection.getErrorStream();
					if (errorStream != null) {
						LogManager.d(TAG, readStream(errorStream));
						errorStream.close();
					}
					handler.sendError("Server response code: " + connection.getResponseMessage());
				}
				connection.disconnect();
			} catch (Exception ex) {
				LogManager.e(TAG, "Error at s3 upload!", ex);
				handler.sendError(ex.getMessage());
			}
			return null;
		}
	}

	/**
	 * Reads the stream to its end and decodes all bytes as UTF-8; returns null if reading fails
	 * and leaves closing the stream to the caller.
	 */
	static String readStream(InputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = is.read(buffer);
			while(n != -1) {
				bo.write(buffer, 0, n);
				n = is.read(buffer);
			}
			return bo.toString("UTF-8");
		} catch (Throwable ex) {
			LogManager.e(TAG, "read input stream", ex);
			return null;
		}
	}
}
