/*
 * Points a drawee view at a new image and, when the builder allows it, attaches an optional
 * listener for the load.
 */
package com.ralrofen.common.extend

import android.net.Uri
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo

/** Shows [uri] and reports the load to [listener]. */
@Suppress("UNCHECKED_CAST")
fun SimpleDraweeView.setUriToFresco(uri: Uri, listener: ControllerListener<ImageInfo>? = null) {
    val builder = controllerBuilder
    (builder as? AbstractDraweeControllerBuilder<*, Any, *, ImageInfo>)?.setControllerListener(listener)
    // Passing the current controller lets Fresco reuse it rather than build a fresh one.
    controller = builder.setUri(uri).setOldController(controller).build()
}
