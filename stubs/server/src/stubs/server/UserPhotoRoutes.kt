package stubs.server

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val USER_PHOTO_ROUTES: Map<String, (Call) -> Any?> = mapOf(
)
