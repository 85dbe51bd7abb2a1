package com.cynevex.venus;

/** Anything the scene can hold in a render slot. */
class Renderable {
}
