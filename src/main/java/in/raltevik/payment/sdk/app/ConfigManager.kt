/*
 * Imports payment configuration files from a zip archive into private SharedPreferences and
 * returns them by type. sync takes the first entry of a directory and skips the work when the
 * archive's MD5 matches the one saved under config_md5. Otherwise it unzips the archive into a
 * timestamped cache folder and stores each file whose name matches a Type's fileName under that
 * Type's key. getConfig reads the stored text and falls back to the bundled asset with the same
 * file name. The storage field is shared by every read and write, so checkStorage must run first
 * or reads give null and writes do nothing.
 */
package `in`.raltevik.payment.sdk.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object ConfigManager {

    /**
     * Null until checkStorage sets it; while it is null, getString returns null and setString and
     * clearConfig do nothing.
     */
    var storage: SharedPreferences? = null
    const val TAG = "ConfigManager"

    /**
     * The Types that sync will store and getList returns; a config file whose name matches none of
     * these is ignored.
     */
    private val list = listOf(
        Types.SAMPLE,
        Types.AID,
        Types.CAPK,
        Types.CAPK_PROD,
        Types.CAPUBKEY,
        Types.CRL,
        Types.EMV_APP_PARAMS,
        Types.EMV_DEF_PARAMS,
        Types.EMVCL_APP_PARAMS,
        Types.EMVCL_DRL,
        Types.EXCEPTION_LIST,
    )

    /**
     * Every path, including a caught exception, ends by calling callback.onComplete;
     * onPermissionDenied is not called here.
     */
    fun sync(context : Context,path: String, callback: Callback) {
        try {

            log("Sync")
            log(path)
            checkStorage(context = context)
            val dir = File(path)
            log("Dir: ${dir.absolutePath}")
            log("Dir: ${dir.exists()}")
            val file = if (dir.exists()) dir.listFiles() else null
            file?.let {
                log("Files: ${it.size}")
            }

            // Only the first entry from listFiles is used, and File does not define that order, so
            // a directory holding several files may yield any of them.
            val zipFile = file?.let {
                if (it.isNotEmpty()) {
                    log("Files: ${it.size}")
                    it[0]
                } else null
            }
            if (zipFile == null){
                log("File not found!")
                callback.onComplete()
                return
            }
            log("File: ${zipFile.name}")

            if (zipFile.extension != "zip"){
                log("File is not zip")
                callback.onComplete()
                return
            }
            //Get MD5
            val md5File = calculateMD5(zipFile)
            val storageMd5 = getString("config_md5")
            if (storageMd5 == md5File){
                log("Skipping sync")
                callback.onComplete()
                return
            }

            log("Start Sync")
            // A new folder per run, named by the current time in milliseconds, keeps files from
            // earlier runs out of this listing.
            val outFolder = "${context.externalCacheDir?.absolutePath}/${System.currentTimeMillis()}/"
            val decompress = Decompress(
                zipFile.absolutePath,
                outFolder
            )
            decompress.unzip()
            val configFiles = File(outFolder).listFiles()
            log("Decompress: $outFolder")
            log("config Files: ${configFiles.size}")
            configFiles.forEach { configFile->
                log("Config File: ${configFile.name}")
                val fileContent = readFile(configFile.absolutePath)
                log(fileContent ?: "No Content")
                if (fileContent != null) {
                    // Matching is by exact file name, case included: "AID.json" is stored under
                    // "aid", but "aid.json" is skipped.
                    val storeInfo = list.find { it.fileName == configFile.name }
                    storeInfo?.let {
                        log("Store: ${it.fileName}")
                        setString(it.key,fileContent)
                        // Read back only for logging; apply writes to disk asynchronously, but the
                        // in-memory value is visible at once.
                        val storedData = getString(it.key)
                        log("Stored: $storedData")
                    }
                }
            }
            setString("config_md5",md5File)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        callback.onComplete()
    }

    /**
     * A stored value wins over the asset, even an empty string; only a missing key falls back.
     */
    fun getConfig(context: Context,type : Type): String?{
        checkStorage(context)
        val data = getString(type.key)

        if (data !=null)
            return data

        return getFromAssets(context,type)
    }

    /**
     * Lines are joined without separators, and a blank or unreadable asset gives null.
     */
    fun getFromAssets(context: Context,type: Type): String? {
        return try {
            val inputStream: InputStream = context.assets.open(type.fileName)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            val stringBuffer = StringBuffer()
            bufferedReader.forEachLine {
                stringBuffer.append(it)
            }
            if (stringBuffer.isNotBlank()){
                stringBuffer.toString()
            }else{
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sets storage only once; later calls with another Context keep the first preferences
     * instance.
     */
    fun checkStorage(context : Context){
        if (storage == null){
            storage = context.getSharedPreferences("payment_config",Context.MODE_PRIVATE)
        }
    }

    fun getString(key: String): String? {
        return storage?.getString(key,null)
    }

    fun setString(key: String, value: String?) {
        storage?.edit()?.putString(key,value)?.apply()
    }

    fun clearConfig() {
        storage?.edit()?.clear()?.apply()
    }


    fun log(message:String){
        Log.i(TAG,message)
    }
    /**
     * Streams the file in 8 KB blocks and returns the digest as lowercase hex. Returns null if MD5
     * is unavailable or the file cannot be opened, and rethrows a read error as RuntimeException.
     */
    fun calculateMD5(updateFile: File?): String? {
        val digest: MessageDigest = try {
            MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Exception while getting digest", e)
            return null
        }
        val inputStream: InputStream = try {
            FileInputStream(updateFile)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Exception while getting FileInputStream", e)
            return null
        }
        val buffer = ByteArray(8192)
        var read: Int
        return try {
            while (inputStream.read(buffer).also { read = it } > 0) digest.update(
                buffer,
                0,
                read
            )
            val md5sum: ByteArray = digest.digest()
            val bigInt = BigInteger(1, md5sum)
            var output = bigInt.toString(16)
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0')
            output
        } catch (e: IOException) {
            throw RuntimeException("Unable to process file for MD5", e)
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                Log.e(TAG, "Exception on closing MD5 input stream", e)
            }
        }
    }

    /**
     * Returns unZipPath as given, whatever Decompress produces.
     */
    fun unZipFile(filePath: String, unZipPath: String): String? {
        println("unZipFile: INIT")
        val folderName = filePath.substring(filePath.lastIndexOf('/'),filePath.lastIndexOf('.'))
        println("unZipFileLoc : $filePath")
        val decompress = Decompress(
            filePath,
            unZipPath
        )
        decompress.unzip()
        return unZipPath
    }

    /**
     * Reads as UTF-8 and joins lines without line breaks, so "a\nb" becomes "ab"; blank content or
     * any exception gives null.
     */
    fun readFile(path: String): String?{
        return try {
            val file = File(path)
            val inputStream: InputStream = FileInputStream(file)
            val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
            val bufferedReader = BufferedReader(inputStreamReader, 1024 * 8)
            val stringBuffer = StringBuffer()
            bufferedReader.forEachLine {
                stringBuffer.append(it)
            }
            if (stringBuffer.isNotBlank()){
                stringBuffer.toString()
            }else{
                null
            }

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    interface Callback{
        fun onPermissionDenied()
        fun onComplete()
    }

    /**
     * key names the SharedPreferences entry; fileName is both the asset name and the name matched
     * inside the zip.
     */
    data class Type(val key: String, val fileName: String)

    fun getList(): List<Type> {
        return list
    }

    object Types {
        val SAMPLE = Type("sample","google-services (5).json")
        val AID = Type("aid", "AID.json")
        val CAPK = Type("capk", "CAPK.json")
        val CAPK_PROD = Type("capk_prod", "CAPK_prod.json")
        val CAPUBKEY = Type("capubkey", "CAPUBKEY.xml")
        val CRL = Type("crl", "CRL.xml")
        val EMV_APP_PARAMS = Type("emv_app_params", "EMV_AppParameters.xml")
        val EMV_DEF_PARAMS = Type("emv_def_params", "EMV_DefaultParams.xml")
        val EMVCL_APP_PARAMS = Type("emvcl_app_params", "EMVCL_AppParameters.xml")
        val EMVCL_DRL = Type("emvcl_drl", "EMVCL_DRL.xml")
        val EXCEPTION_LIST = Type("exception_list", "ExceptionList.xml")
    }
}
