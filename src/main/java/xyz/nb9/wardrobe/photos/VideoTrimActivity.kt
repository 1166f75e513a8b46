package xyz.nb9.wardrobe.photos

import androidx.activity.ComponentActivity

/** The picker names it in the result for a picked video, whose URI is the intent's data. */
class VideoTrimActivity : ComponentActivity()
