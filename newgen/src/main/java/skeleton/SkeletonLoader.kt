package skeleton

typealias SkeletonLoader = com.faltenreich.skeletonlayout.Skeleton
