package app.rial.sample.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Complete color palette for the RIAL Sample App.
 */
object RialColors {
    
    // ==================== Primary Colors ====================
    /** Primary color for main actions */
    val Primary = Color(0xFF0D6C5C)
    /** Darker primary for pressed states */
    val PrimaryDark = Color(0xFF0A5649)
    /** Primary container for subtle backgrounds */
    val PrimaryContainer = Color(0xFF0A3A32)
    /** Light primary container for the light theme */
    val PrimaryContainerLight = Color(0xFFE6F2EF)
    /** Text on primary color */
    val OnPrimary = Color.White
    
    // ==================== Secondary Colors ====================
    /** Secondary accent color */
    val Secondary = Color(0xFF3B82F6)
    /** Darker secondary color */
    val SecondaryDark = Color(0xFF1E40AF)
    /** Secondary container */
    val SecondaryContainer = Color(0xFF1E40AF)
    /** Light secondary container for the light theme */
    val SecondaryContainerLight = Color(0xFFDBEAFE)
    /** Text on secondary color */
    val OnSecondary = Color.White
    
    // ==================== Tertiary Colors ====================
    /** Tertiary accent color */
    val Tertiary = Color(0xFFF59E0B)
    /** Darker tertiary color */
    val TertiaryDark = Color(0xFF92400E)
    /** Tertiary container */
    val TertiaryContainer = Color(0xFF92400E)
    /** Light tertiary container for the light theme */
    val TertiaryContainerLight = Color(0xFFFEF3C7)
    /** Text on tertiary color */
    val OnTertiary = Color.White
    
    // ==================== Semantic Colors ====================
    /** Color for success states */
    val Success = Color(0xFF22C55E)
    /** Color for error states */
    val Error = Color(0xFFF43F5E)
    /** Color for warning states */
    val Warning = Color(0xFFF59E0B)
    /** Color for info states */
    val Info = Color(0xFFA1A1AA)
    /** Error container */
    val ErrorContainer = Color(0xFF881337)
    /** Error container for the light theme */
    val ErrorContainerLight = Color(0xFFFFE4E6)
    /** Text on error color */
    val OnError = Color.White
    /** Text on error container */
    val OnErrorContainer = Color(0xFFFDA4AF)
    
    // ==================== Background & Surface Colors - Dark Theme ====================
    /** Main app background (Dark) */
    val BackgroundDark = Color(0xFF111827)
    /** Card/surface color (Dark) */
    val SurfaceDark = Color(0xFF1F2937)
    /** Variant surface for secondary surfaces */
    val SurfaceVariantDark = Color(0xFF374151)
    /** Surface dim for disabled backgrounds */
    val SurfaceDimDark = Color(0xFF0F1419)
    /** Logs container background (Dark) */
    val LogsBackgroundDark = Color(0xFF0F1419)
    
    // ==================== Text Colors - Dark Theme ====================
    /** Primary text color (Dark) */
    val OnSurfaceDark = Color(0xFFF9FAFB)
    /** Secondary text color (Dark) */
    val OnSurfaceVariantDark = Color(0xFF9CA3AF)
    /** Muted text for hints and placeholders (Dark) */
    val TextMutedDark = Color(0xFF9CA3AF)
    /** Disabled text color (Dark) */
    val TextDisabledDark = Color(0xFF6B7280)
    /** Outline for borders (Dark) */
    val OutlineDark = Color(0xFF374151)
    /** Outline variant (Dark) */
    val OutlineVariantDark = Color(0xFF4B5563)
    
    // ==================== Background & Surface Colors - Light Theme ====================
    /** Main app background (Light) */
    val BackgroundLight = Color(0xFFF8FAFC)
    /** Card/surface color (Light) */
    val SurfaceLight = Color(0xFFFFFFFF)
    /** Variant surface for secondary surfaces */
    val SurfaceVariantLight = Color(0xFFE6F2EF)
    /** Surface dim for disabled backgrounds */
    val SurfaceDimLight = Color(0xFFE2E8F0)
    /** Logs container background (Light) */
    val LogsBackgroundLight = Color(0xFFF8FAFC)
    
    // ==================== Text Colors - Light Theme ====================
    /** Primary text color (Light) */
    val OnSurfaceLight = Color(0xFF1A1A1A)
    /** Secondary text color (Light) */
    val OnSurfaceVariantLight = Color(0xFF4A5568)
    /** Muted text for hints and placeholders (Light) */
    val TextMutedLight = Color(0xFF718096)
    /** Disabled text color (Light) */
    val TextDisabledLight = Color(0xFF9CA3AF)
    /** Outline for borders (Light) */
    val OutlineLight = Color(0xFFE2E8F0)
    /** Outline variant (Light) */
    val OutlineVariantLight = Color(0xFFCBD5E1)
    
    // ==================== Special Reference Colors ====================
    /** Cyan accent */
    val Cyan = Color(0xFF06B6D4)
    /** Indigo accent */
    val Indigo = Color(0xFF6366F1)
    /** Purple accent */
    val Purple = Color(0xFF8B5CF6)
    
    // ==================== Splash Screen Gradient Colors ====================
    /** Splash gradient start (Darker) */
    val SplashGradientStart = Color(0xFF0F1419)
    /** Splash gradient middle */
    val SplashGradientMid = Color(0xFF111827)
    /** Splash gradient end (Lighter) */
    val SplashGradientEnd = Color(0xFF1F2937)
    
    // Aliases defaulting to the dark theme
    val Background = BackgroundDark
    /**
     * Like Background above, these aliases read the dark-theme values once, when the object
     * initializes, and never follow the active theme. A light screen has to use the *Light members
     * directly. Initialization runs in declaration order, so these aliases must stay below the
     * members they copy.
     */
    val Surface = SurfaceDark
    val SurfaceVariant = SurfaceVariantDark
    /**
     * SurfaceDim and LogsBackground both resolve to 0xFF0F1419, the value SplashGradientStart also
     * uses. Each is a separate literal, so editing one leaves the others unchanged.
     */
    val SurfaceDim = SurfaceDimDark
    val LogsBackground = LogsBackgroundDark
    /**
     * OnSurface is the near-white 0xFFF9FAFB; placed on SurfaceLight (0xFFFFFFFF) it is almost
     * invisible.
     */
    val OnSurface = OnSurfaceDark
    /**
     * OnSurfaceVariant and TextMuted both resolve to 0xFF9CA3AF, the value TextDisabledLight also
     * uses. Each is an independent literal, so a change to one does not carry to the others.
     */
    val OnSurfaceVariant = OnSurfaceVariantDark
    val TextMuted = TextMutedDark
    val TextDisabled = TextDisabledDark
    /**
     * Outline resolves to 0xFF374151, the same value as SurfaceVariant; OutlineVariant is the
     * lighter 0xFF4B5563.
     */
    val Outline = OutlineDark
    val OutlineVariant = OutlineVariantDark
}
