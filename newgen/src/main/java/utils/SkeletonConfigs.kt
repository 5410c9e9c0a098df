package utils

import android.content.Context
import com.faltenreich.skeletonlayout.SkeletonConfig

/** The skeleton look of the app's loading placeholders: the library's default for this context. */
fun skeletonConfig(context: Context): SkeletonConfig = SkeletonConfig.default(context)
