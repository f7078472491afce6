/*
 * Previews a premium wink in a dialog, either as a static Fresco image with a play button or
 * straight away as a Lottie animation loaded from the item's lottieUrl. Tapping play swaps the
 * preview for the Lottie container and shows a loading dialog until loading or playback begins.
 * When the animation ends or fails, the preview comes back, or the dialog closes if only the
 * animation was asked for. defaultMaxPix is shared state: onCreate sets it, onAnimationStart may
 * raise it, and pairWidthAndHeight reads it.
 */
package com.ralrofen.common.wink

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.extend.setUriToFresco
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

/**
 * With onlyShowLottie the image preview is skipped and the animation plays at once; when
 * sendPremiumWinkAction is null, a gold user's send tap only dismisses the dialog.
 */
class PremiumWinkDialog(
    context: Context,
    private val item: PremiumWinkIconEntity,
    private val onlyShowLottie: Boolean = false,
    private val sendPremiumWinkAction: ((PremiumWinkIconEntity) -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val cancelSendWink by bind<Button>(R.id.btn_cancel_send_wink)
    private val sendPremiumWink by bind<TextView>(R.id.btn_send_premium_wink)
    private val imgPremiumWink by bind<SimpleDraweeView>(R.id.img_premium_wink)
    private val imgPlayPremiumWink by bind<ImageView>(R.id.imgPlayPremiumWink)
    private val llPremium by bind<LinearLayout>(R.id.llPremium)
    private val clLottiePremiumWink by bind<ConstraintLayout>(R.id.clLottiePremiumWink)
    private val imgLottiePremiumWink by bind<LottieAnimationView>(R.id.img_lottie_premium_wink)

    private var loadingDialog: LoadingDialog? = null

    /**
     * Holds 700 only until onCreate replaces it with a share of the screen width.
     */
    private var defaultMaxPix = 700

    /**
     * Creates one LoadingDialog lazily and caches it, so showLoadingDialog and hideLoadingDialog
     * always act on the same instance.
     */
    private fun obtainLoadingDialog() = loadingDialog ?: LoadingDialog(context).also {
        loadingDialog = it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(context, R.layout.dialog_premium_wink_dialog))
        // For example, a 1080 px wide screen gives defaultMaxPix 756 and a dialog width of 972.
        defaultMaxPix = (ScreenUtil.screenWidth * 0.7).toInt()
        window?.attributes?.width = (ScreenUtil.screenWidth * 0.9).toInt()
        if (item.name.contains("greeting") || item.id == "10") {
            imgLottiePremiumWink.scaleType = ImageView.ScaleType.FIT_START
        } else {
            imgLottiePremiumWink.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        if (onlyShowLottie) {
            llPremium.visible(false)
            showLottie()
        } else {
            llPremium.visible(true)
            clLottiePremiumWink.visible(false)
            // The play button is made visible only once Fresco reports the final image; onFailure
            // does nothing, so the button stays as the layout left it.
            imgPremiumWink.setUriToFresco(Uri.parse(item.url),
                object : BaseControllerListener<ImageInfo>() {
                    override fun onFinalImageSet(
                        id: String,
                        imageInfo: ImageInfo?,
                        animatable: Animatable?
                    ) {
                        imgPlayPremiumWink.visible()
                    }

                    override fun onFailure(id: String, throwable: Throwable?) {
                    }
                })
        }

        imgPlayPremiumWink.click {
            AnalysisHelper.logEvent("premium_wink_lottie_play_" + item.name)
            showLottie()
        }

        cancelSendWink.click {
            dismiss()
        }

        // The dialog is dismissed before the user check, so it closes even when no user is loaded
        // and nothing else happens.
        sendPremiumWink.click {
            dismiss()
            val mine = UserManager.getInstance().user
            if (mine != null) {
                if (mine.isGold) {
                    sendPremiumWinkAction?.invoke(item)
                } else {
                    goUpgrade(
                        openFrom = "upgrade_premium_wink_send_click"
                    )
                }
            }
        }
    }

    private fun showLottie() {
        try {
            llPremium.invisible()
            clLottiePremiumWink.visible(true)
            // The loading dialog is hidden by whichever comes first: composition loaded, load
            // failure, or animation start.
            showLoadingDialog()
            val lottieView = imgLottiePremiumWink
            lottieView.addLottieOnCompositionLoadedListener { hideLoadingDialog() }
            lottieView.setAnimationFromUrl(item.lottieUrl)
            lottieView.playAnimation()
            // On failure the same restore path as a normal end runs, so a broken URL returns to
            // the preview or closes the dialog.
            lottieView.setFailureListener {
                hideLoadingDialog()
                restorePremiumWinkLottieStatus(lottieView)
            }
            // restorePremiumWinkLottieStatus removes all animator listeners, so replaying adds a
            // fresh listener instead of stacking a second one.
            lottieView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    restorePremiumWinkLottieStatus(lottieView)
                }

                override fun onAnimationStart(animation: Animator) {
                    // Only items whose id is a key or whose name is a value in the adjust map get
                    // their view resized to the composition's own bounds.
                    if (PremiumWinkLottieHelper.needAdjustWinkRoundMap()
                            .containsKey(item.id) || PremiumWinkLottieHelper
                            .needAdjustWinkRoundMap().containsValue(item.name)
                    ) {
                        val composition = imgLottiePremiumWink.composition
                        if (composition != null) {
                            val intrinsicWidth = composition.bounds.width()
                            val intrinsicHeight = composition.bounds.height()
                            Flog.e("intrinsicWidth: $intrinsicWidth, intrinsicHeight: $intrinsicHeight")
                            if (item.name.contains("kissMe") || item.id == "11") {
                                // This change to defaultMaxPix persists for later plays in the
                                // same dialog.
                                defaultMaxPix = (ScreenUtil.screenWidth * 0.75).toInt()
                            }
                            val (width, height) = pairWidthAndHeight(intrinsicWidth, intrinsicHeight)
                            imgLottiePremiumWink.layoutParams.width = width
                            imgLottiePremiumWink.layoutParams.height = height
                            imgLottiePremiumWink.scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                    }
                    hideLoadingDialog()
                }
            })
        } catch (ex: Exception) {
            Flog.e(ex.message)
        }
    }

    // Scales the given size to fit defaultMaxPix on its longer side, keeping the aspect ratio.
    fun pairWidthAndHeight(width: Int = 0, height: Int = 0): Pair<Int, Int> {
        // Scaling trace with maxPix 756: 1000x500 is over the limit and becomes 756x378. 500x400
        // lies between 300 and maxPix, so maxPix becomes 500 and the size stays 500x400. 200x100
        // has a longer side of 300 or less, so it is enlarged to 756x378.
        var maxPix = defaultMaxPix
        // If either side is zero or negative, a square of maxPix by maxPix is returned.
        if (width <= 0 || height <= 0) {
            return Pair(maxPix, maxPix)
        }
        val newWidth: Int
        val newHeight: Int
        if (width >= height) {
            if (width <= maxPix && width > 300) {
                // The maxPix / 2 branch is reached only when the longer side is above 300 and
                // below half of maxPix.
                maxPix = if (width < maxPix / 2) {
                    maxPix / 2
                } else {
                    width
                }
            }
            newWidth = maxPix
            // Integer division truncates the shorter side, for example 333 * 756 / 1000 gives 251.
            newHeight = height * maxPix / width
        } else {
            if (height <= maxPix && height > 300) {
                maxPix = if (height < maxPix / 2) {
                    maxPix / 2
                } else {
                    height
                }
            }
            newWidth = width * maxPix / height
            newHeight = maxPix
        }
        return Pair(newWidth, newHeight)
    }

    /**
     * clearAnimation and removeAllAnimatorListeners reset the view so that the next showLottie
     * starts from a clean listener set.
     */
    private fun restorePremiumWinkLottieStatus(lottie: LottieAnimationView) {
        lottie.clearAnimation()
        lottie.removeAllAnimatorListeners()
        if (onlyShowLottie) {
            dismiss()
        } else {
            llPremium.visible(true)
            clLottiePremiumWink.visible(false)
        }
    }

    private fun showLoadingDialog() {
        obtainLoadingDialog()?.show()
    }

    private fun hideLoadingDialog() {
        obtainLoadingDialog()?.dismiss()
    }
}
