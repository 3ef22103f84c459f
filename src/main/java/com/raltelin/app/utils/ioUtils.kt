/*
 * Offers two stateless helpers: one formats a byte count as a short size string, and the other
 * reads a whole file and returns its Base64 text, or an empty string on any failure.
 */
package com.raltelin.app.utils

import android.util.Base64

import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal

object ioUtils {
    fun getFileSize(size:Long?):String{
        val GB:Long = 1024*1024*1024
        val MB:Long = 1024*1024
        val KB:Long = 1024
        val b = BigDecimal.ROUND_HALF_UP
        // Null, zero and negative sizes all give "0K". Otherwise the largest unit not above size
        // is used, so 1536 gives 1.50K and 500 gives 500B.
        if(null == size || size <= 0) {
            return "0K"
        }
        var s:BigDecimal = BigDecimal(size)
        if(size>=GB){
            return s.divide(BigDecimal(GB),2,b).toString()+"G"
        }else if(size>=MB){
            return s.divide(BigDecimal(MB),2,b).toString()+"M"
        }else if(size>=KB){
            return s.divide(BigDecimal(KB),2,b).toString()+"K"
        }else{
            return size.toString()+"B"
        }
    }

    fun getImageBase64(imgFile: File?):String{
        var inputStream: FileInputStream? = null
        try {
            val result:ArrayList<Byte> = ArrayList(1024*100)
            // A missing file is thrown to the catch below, so it ends in the same empty-string
            // result as a read error.
            if (imgFile == null || !imgFile.exists()) throw Exception()
            inputStream = FileInputStream(imgFile)
            val buffer:ByteArray = ByteArray(1024)
            var n:Int = 0
            var len:Int = 0
            while (true){
                n = inputStream.read(buffer)
                if (n<=0) break
                for (i in 0 until n){
                    result.add(buffer[i])
                    len += 1
                }
            }
            return Base64.encodeToString(result.toByteArray(), 0, len, Base64.DEFAULT)
        }catch (e:Exception){}
        finally {
            try { inputStream?.close() } catch (_: Exception) {}
        }
        return ""
    }
}
