/*
 * Holds a single, lazily created set of photo filter entries, a map from filter ids to GPUImage
 * filter classes, and one preview image per entry. The constructor fills the entry list first,
 * then the class map, then the images, because images are assigned by list index. Entries whose
 * second value is 2 carry ids 100 to 104, which are exactly the keys of the class map.
 */
package com.ralrofen.user.imageFilter

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.user.R
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCGAColorspaceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter

class FilterManager {

    /**
     * Both getters return the backing mutable collections themselves, so every caller shares them
     * and can change them.
     */
    val allFilter get() = filterList
    val filerClass get() = filterClass

    private val filterList = mutableListOf<PhotoFilterEntity>()
    private val filterClass = mutableMapOf<Int,Class<out GPUImageFilter>>()

    init {
        initFilter()
        initFilterClass()
        initFilterImage()
    }

    companion object{
        /**
         * Built on first access, so the preview images are picked from the user logged in at that
         * moment and are not rebuilt afterwards.
         */
        val instance: FilterManager by lazy { FilterManager() }
    }



    /**
     * 初始化 filter
     */
    private fun initFilter(){
        filterList.apply {
            add(PhotoFilterEntity("Original",0,0))
            add(PhotoFilterEntity("Flashing",1,6))
            add(PhotoFilterEntity("Style 1",1,5))
            add(PhotoFilterEntity("Style 2",1,1))
            add(PhotoFilterEntity("Style 3",2,100))
            add(PhotoFilterEntity("Style 4",2,101))
            add(PhotoFilterEntity("Style 5",2,102))
            add(PhotoFilterEntity("Style 6",2,103))
            add(PhotoFilterEntity("Style 7",2,104))
        }
    }

    /**
     * 初始化 filterClass
     */
    private fun initFilterClass(){
        filterClass[100] = KuwaharaFilter::class.java
        filterClass[101] = GPUImageCGAColorspaceFilter::class.java
        filterClass[102] = GPUImageSketchFilter::class.java
        filterClass[103] = CrosshatchFilter::class.java
        filterClass[104] = ContrastFilter::class.java
    }

    /**
     * 初始化 图片
     */
    private fun initFilterImage(){
        // A null user falls back to gender 0. Female or couple picks the women images, and
        // anything else picks the men images.
        val user = UserManager.getInstance().user
        val sex = user?.gender ?: 0
        val filterImgResList = mutableListOf<Int>()
        if (TypeConfig.getInstance().isFemale(sex) || TypeConfig.getInstance().isCouple(sex)){
            filterImgResList.add(R.drawable.image_original_women)
            filterImgResList.add(R.drawable.image_original_women)
            filterImgResList.add(R.drawable.image_filter1_women)
            filterImgResList.add(R.drawable.image_filter2_women)
            filterImgResList.add(R.drawable.image_filter3_women)
            filterImgResList.add(R.drawable.image_filter4_women)
            filterImgResList.add(R.drawable.image_filter5_women)
            filterImgResList.add(R.drawable.image_filter6_women)
            filterImgResList.add(R.drawable.image_filter7_women)
        }else{
            filterImgResList.add(R.drawable.image_original_men)
            filterImgResList.add(R.drawable.image_original_men)
            filterImgResList.add(R.drawable.image_filter1_men)
            filterImgResList.add(R.drawable.image_filter2_men)
            filterImgResList.add(R.drawable.image_filter3_men)
            filterImgResList.add(R.drawable.image_filter4_men)
            filterImgResList.add(R.drawable.image_filter5_men)
            filterImgResList.add(R.drawable.image_filter6_men)
            filterImgResList.add(R.drawable.image_filter7_men)
        }
        // Image i goes to entry i. Both lists hold nine items, and the first two images are the
        // same original picture, matching the Original and Flashing entries.
        filterList.forEachIndexed { index, photoFilterEntity ->
            photoFilterEntity.examplePic = filterImgResList[index]
        }
    }
}
