package app.rial.sdk.attestation

/** Types of display/print artifacts that may indicate non-authentic content. */
enum class ArtifactType(val displayName: String) {
    /** Moiré pattern from display pixel grid interference. */
    MOIRE_PATTERN("Moiré patterns"),

    /** Horizontal/vertical refresh lines from display scanning. */
    REFRESH_LINES("Screen refresh lines"),

    /** Pixel-level regularity indicating display rendering. */
    PIXEL_ALIASING("Pixel aliasing/grid"),

    /** Light emanation around high-contrast edges. */
    EDGE_HALO("Edge halos"),

    /** Reflection patterns consistent with flat surfaces. */
    SURFACE_REFLECTION("Surface reflections"),

    /** Gamma curve characteristics of displayed content. */
    GAMMA_ANOMALY("Gamma curve anomaly"),

    /** Dot pattern from printer halftoning. */
    PRINTER_DOTS("Printer dot patterns"),

    /** Glossy paper reflection patterns. */
    GLOSSY_REFLECTION("Glossy surface reflection")
}
