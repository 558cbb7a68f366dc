/*
 * Routes app start to the tutorial or the main screen, then closes itself.
 */
package brirerio.com.peekeasy

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import brirerio.com.peekeasy.tutorial.Tutorial

class SplashActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        // The flag is read from the TUTORIAL_SHARED preferences file. An absent key gives false,
        // so a fresh install counts as not yet seen.
        val isTutorialSeen : Boolean = SharePreferencesManagement.getSharedPreferences("TUTORIAL_SHARED")
            .getBoolean("TUTORIAL_SHARED_KEY_SHOWN", false)

        // The tutorial opens only when both hold; a non-null currentUser skips it even on first
        // launch.
        if (!isTutorialSeen && CentralController.getInstance().currentUser == null) {
            startActivity(Intent(this, Tutorial::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }

        // Finishing removes the splash from the back stack, so Back never returns to it.
        finish()
    }

}
