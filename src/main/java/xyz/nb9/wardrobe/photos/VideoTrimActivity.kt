/*
 * Declares an activity that adds nothing to ComponentActivity's default behavior.
 */
package xyz.nb9.wardrobe.photos

import androidx.activity.ComponentActivity

class VideoTrimActivity : ComponentActivity()
