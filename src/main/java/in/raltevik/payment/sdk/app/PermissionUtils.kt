/*
 * Keeps Android permission callbacks in a map keyed by random request codes and fires each one
 * once with a granted result. requestPermission asks the system, and the host activity must pass
 * the outcome to onPermissionResult. openPermissionSettings opens the app's settings page instead,
 * and relies on the host calling onResume on return to recheck. A password builder fills the
 * per-class minimums of a PasswordRule.
 */
package `in`.raltevik.payment.sdk.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import `in`.raltevik.payment.sdk.PasswordRule
import timber.log.Timber
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

object PermissionUtils {
    /**
     * An entry is removed right after its callback runs, so each callback fires at most once.
     */
    private val permissionCallbacks = HashMap<Int, (Boolean) -> Unit>()
    private val resumePermissions = arrayListOf<String>()
    /**
     * -1 means no return from settings is pending; real codes are 1000..9998, so a pending code is
     * always positive.
     */
    private var resumeCheck = -1
    private val CAPS = 'A'..'Z'
    private val SMALL = 'a'..'z'
    private val NUMS = 0..9
    private const val SYMS = "!@#$%^&*()_+{}[]:;<>?/"

    fun requestPermission(
        activity: AppCompatActivity,
        permission: Array<String>,
        callback: (Boolean) -> Unit
    ) {
        val requestCode = Random.nextInt(1000, 9999)
        Timber.d("Request Permission!")
        // Only the first permission decides the path, and first() throws on an empty array. After
        // an earlier denial Android returns true here, so the caller gets false with no dialog.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.first())) {
            Timber.d("Request Permission!")
            // Stored before asking, so onPermissionResult can find it by code.
            permissionCallbacks[requestCode] = callback
            ActivityCompat.requestPermissions(activity, permission, requestCode)
        } else {
            Timber.d("Return callback")
            callback(false)
        }
    }

    fun checkPermission(
        context: Context,
        vararg permissions: String
    ): Boolean {
        // An empty permission list counts as not granted
        return permissions.none {
            // Logs each state; any denied permission fails the whole set.
            Timber.d(it + " : " + (ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED).toString())
            (ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED)
        } && permissions.isNotEmpty()
    }

    fun openPermissionSettings(
        activity: AppCompatActivity,
        permission: Array<String>,
        callback: (Boolean) -> Unit
    ) {
        Timber.d("Open Settings")
        val requestCode = Random.nextInt(1000, 9999)
        // Remembered so onResume knows a result is owed.
        resumeCheck = requestCode
        resumePermissions.addAll(permission)
        permissionCallbacks[requestCode] = callback
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The package URI opens this app's own detail page.
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
    }

    fun onResume(context: Context) {
        if (resumeCheck > 0) {
            // Rechecks every saved permission, since the user may have changed any of them in
            // settings.
            val permissionResult = checkPermission(context, *resumePermissions.toTypedArray())
            if (permissionCallbacks.containsKey(resumeCheck)) {
                permissionCallbacks[resumeCheck]?.invoke(permissionResult)
                permissionCallbacks.remove(resumeCheck)
            }
            // Reset even without a callback, so later resumes do nothing.
            resumeCheck = -1
            resumePermissions.clear()
        }
    }

    fun onPermissionResult(
        requestCode: Int,
        permission: Array<String>,
        results: IntArray
    ) {
        Timber.d("On Permission Result: $results")

        val callback = permissionCallbacks[requestCode]

        var res = permission.isNotEmpty()

        // ANDs over all results: [GRANTED, DENIED] gives false, and once res is false it stays
        // false.
        results.forEach {
            res = if (res && it == PackageManager.PERMISSION_GRANTED ) {
                true
            } else {
                false
            }
        }

        // Codes without a stored callback are ignored.
        callback?.let {
            Timber.d("Permission Result $it")
            it(res)
            permissionCallbacks.remove(requestCode)
        }
    }

    /**
     * A null rule gives null. Each pass appends at most one character until the length reaches
     * minLength, so the result has exactly minLength characters, or none if minLength is zero or
     * less.
     */
    fun generateRandomPassword(passwordRule: PasswordRule?): String? {
        passwordRule?.let { pr ->
            val passMaker = PasswordRule()
            // The fresh PasswordRule's fields serve as running counts per class.
            val random = SecureRandom()
            val kotlinRandom = random.asKotlinRandom()
            val password = StringBuilder()
            while (password.length < pr.minLength) {
                // 0 is capitals, 1 lowercase, 2 digits and 3 symbols.
                val opt = random.nextInt(4).apply { println("Random: $this") }
                // Characters still owed to the classes; a random extra only goes in a spare slot
                val unmet = maxOf(0, pr.minCapitalLetters - passMaker.minCapitalLetters) + maxOf(0, pr.minLowerLetters - passMaker.minLowerLetters) +
                        maxOf(0, pr.minNumbers - passMaker.minNumbers) + maxOf(0, pr.minSpecialCharacters - passMaker.minSpecialCharacters)
                // When the picked class is already at its minimum, the first short class in order
                // is filled. With none short, each class in turn gets a coin flip, taken only in a
                // spare slot: for minLength 8, length 2 and 2 owed, 2 + 2 < 8 leaves room. If
                // every flip fails, this pass appends nothing.
                when {
                    opt == 0 && passMaker.minCapitalLetters < pr.minCapitalLetters -> {
                        if (passMaker.minCapitalLetters < pr.minCapitalLetters) {
                            password.append(CAPS.random(kotlinRandom))
                            passMaker.minCapitalLetters += 1
                        }
                    }

                    opt == 1 && passMaker.minLowerLetters < pr.minLowerLetters -> {
                        if (passMaker.minLowerLetters < pr.minLowerLetters) {
                            password.append(SMALL.random(kotlinRandom))
                            passMaker.minLowerLetters += 1
                        }
                    }

                    opt == 2 && passMaker.minNumbers < pr.minNumbers -> {
                        if (passMaker.minNumbers < pr.minNumbers) {
                            // NUMS holds Ints, so the digit is appended as its decimal text.
                            password.append(NUMS.random(kotlinRandom))
                            passMaker.minNumbers += 1
                        }
                    }

                    opt == 3 && passMaker.minSpecialCharacters < pr.minSpecialCharacters -> {
                        if (passMaker.minSpecialCharacters < pr.minSpecialCharacters) {
                            password.append(SYMS.random(kotlinRandom))
                            passMaker.minSpecialCharacters += 1
                        }
                    }

                    // Fill a class still below its minimum, otherwise add one at random in a spare slot
                    passMaker.minCapitalLetters < pr.minCapitalLetters || (kotlinRandom.nextBoolean() && password.length + unmet < pr.minLength) -> {
                        password.append(CAPS.random(kotlinRandom))
                        passMaker.minCapitalLetters += 1
                    }

                    passMaker.minLowerLetters < pr.minLowerLetters || (kotlinRandom.nextBoolean() && password.length + unmet < pr.minLength) -> {
                        password.append(SMALL.random(kotlinRandom))
                        passMaker.minLowerLetters += 1
                    }

                    passMaker.minNumbers < pr.minNumbers || (kotlinRandom.nextBoolean() && password.length + unmet < pr.minLength) -> {
                        password.append(NUMS.random(kotlinRandom))
                        passMaker.minNumbers += 1
                    }

                    passMaker.minSpecialCharacters < pr.minSpecialCharacters || (kotlinRandom.nextBoolean() && password.length + unmet < pr.minLength) -> {
                        password.append(SYMS.random(kotlinRandom))
                        passMaker.minSpecialCharacters += 1
                    }
                }
            }
            return password.toString()
        }
        return null
    }

    /**
     * True only when value is strictly below current: comp(5, 3) is true, comp(3, 3) is false.
     */
    fun comp(current: Int, value: Int): Boolean {
        return value < current
    }
}
