/*
 * Puts ArchFragment in as the whole content, but only on first creation, because a restored
 * activity gets its fragment back.
 */
package ru.pelrira.karatopto

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, ArchFragment()).commit()
    }
}
