package com.ralrofen.user.imageFilter

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter

/** Oil-paint look ("Style 3"). */
class KuwaharaFilter : GPUImageKuwaharaFilter(4)

/** Pen hatching ("Style 6"). */
class CrosshatchFilter : GPUImageCrosshatchFilter()

/** Stronger contrast ("Style 7"). */
class ContrastFilter : GPUImageContrastFilter(1.6f)
