package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry

// the event name comes from the map's "event_name" entry, which is not sent as a parameter
class MapEvent private constructor(builder: Builder) : FlurryEvent(builder.eventMap["event_name"]) {
    init {
        // This mutates the caller's map, so a second send from the same builder finds no
        // event_name entry.
        builder.eventMap.remove("event_name")
        mergeParams(builder.eventMap)
    }

    class Builder(val eventMap: MutableMap<String, String>) {
        fun send() {
            MapEvent(this).send()
        }

    }

    companion object
}
