package stubs.server

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val NOTIFICATION_ROUTES: Map<String, (Call) -> Any?> = mapOf(
)
