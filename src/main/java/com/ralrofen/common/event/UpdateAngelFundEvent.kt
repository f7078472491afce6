package com.ralrofen.common.event

import com.ralrofen.common.data.entity.AngleFundResultEntity

/** A step of the angel fund application was saved; [fundEntity] is the application as it now stands. */
class UpdateAngelFundEvent(val fundEntity: AngleFundResultEntity)
