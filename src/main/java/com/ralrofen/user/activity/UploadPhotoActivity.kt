package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route

/** "/user/uploadPhoto": the same public-album photo upload as [AddPhotosActivity]. */
@Route(path = "/user/uploadPhoto")
class UploadPhotoActivity : AddPhotosActivity()
