/*
 * Receives data-layer updates in a Wearable listener service and saves images sent on the
 * /imageTransfer path to the shared Pictures/GBWatch folder. onDataChanged filters changed items
 * by exact path. handleImageTransfer reads the image asset and timestamp from the item's DataMap
 * and fetches the asset asynchronously. The decoded bitmap then passes through saveImageToGallery,
 * which names it, to saveImageUsingMediaStore, which writes it as JPEG. Failures at each step are
 * logged and end the transfer without rethrowing.
 */
package com.calnevio.ggb.wear.bridge

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WearDataListenerService : WearableListenerService() {
    
    companion object {
        private const val TAG = "WearDataListenerService"
        private const val IMAGE_TRANSFER_PATH = "/imageTransfer"
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        super.onDataChanged(dataEvents)
        
        Log.d(TAG, "onDataChanged received ${dataEvents.count} events")
        
        // Deleted items and any path other than the exact /imageTransfer are ignored.
        dataEvents.forEach { event ->
            when (event.type) {
                DataEvent.TYPE_CHANGED -> {
                    val dataItem = event.dataItem
                    val path = dataItem.uri.path
                    
                    Log.d(TAG, "Data changed for path: $path")
                    
                    if (path == IMAGE_TRANSFER_PATH) {
                        handleImageTransfer(dataItem)
                    }
                }
            }
        }
    }

    private fun handleImageTransfer(dataItem: DataItem) {
        try {
            val dataMap = DataMapItem.fromDataItem(dataItem).dataMap
            val imageAsset = dataMap.getAsset("image")
            // A missing timestamp falls back to the time of receipt, which then decides the file
            // name.
            val timestamp = dataMap.getLong("timestamp", System.currentTimeMillis())
            
            if (imageAsset != null) {
                // The descriptor arrives in a later callback, so decoding and saving happen after
                // this method returns.
                Wearable.getDataClient(this)
                    .getFdForAsset(imageAsset)
                    .addOnSuccessListener { assetDescriptor ->
                        try {
                            val inputStream = assetDescriptor.inputStream
                            // A null bitmap means the stream held no decodable image, and nothing
                            // is saved then.
                            val bitmap = BitmapFactory.decodeStream(inputStream)
                            
                            if (bitmap != null) {
                                saveImageToGallery(bitmap, timestamp)
                            } else {
                                Log.e(TAG, "Failed to decode bitmap from stream")
                            }
                            
                            inputStream.close()
                        } catch (e: Exception) {
                            Log.e(TAG, "Error processing image asset", e)
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "Failed to get asset data", exception)
                    }
            } else {
                Log.w(TAG, "No image asset found in data item")
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Error handling image transfer", exception)
        }
    }

    private fun saveImageToGallery(bitmap: Bitmap, timestamp: Long) {
        try {
        // The timestamp is formatted with the default locale and time zone as yyyyMMdd_HHmmss, so
        // two images from the same second get the same display name.
        val fileName = "GBWatch_Screenshot_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date(timestamp))}.jpg"
        saveImageUsingMediaStore(bitmap, fileName)
                
        } catch (exception: Exception) {
            Log.e(TAG, "Error saving image to gallery", exception)
        }
    }

    private fun saveImageUsingMediaStore(bitmap: Bitmap, fileName: String) {
        // DISPLAY_NAME, MIME_TYPE and RELATIVE_PATH describe a JPEG placed under Pictures/GBWatch
        // in shared storage.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GBWatch")
        }
        
        // insert returns null when the entry cannot be created, which is logged below.
        val imageUri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
        
        if (imageUri != null) {
            Log.d(TAG, "saveImageUsingMediaStore - writing to MediaStore URI: $imageUri")
            // use closes the stream after compressing at quality 90; if openOutputStream returns
            // null, nothing is written.
            contentResolver.openOutputStream(imageUri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                Log.d(TAG, "Image saved successfully via MediaStore: $imageUri")
            }
        } else {
            Log.e(TAG, "Failed to create MediaStore entry")
        }
    }
}
