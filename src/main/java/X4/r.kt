package X4

/** Called just before the voice service builds its call channel; nothing needs readying there. */
object r {
    fun j() {}
}
