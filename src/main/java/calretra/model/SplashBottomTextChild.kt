package calretra.model

import support.ModuleChild

// '바텀' 모듈을 위한 데이터 모델 (Data Model for Bottom Splash)
data class SplashBottomTextChild(
    val fontSize: Double?,
    val color: String?,
    val text: String?,
    val x: Double?,
    val y: Double?
) : ModuleChild()
