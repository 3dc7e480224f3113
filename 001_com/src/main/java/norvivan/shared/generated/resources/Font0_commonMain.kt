/*
 * Declares five font resources, one TrueType file per weight suffix, each created lazily on first
 * access. A collector registers all five by name. That collector is called from the lazy font map
 * in ActualResourceCollectors, so the first read of that map creates every font resource at once.
 */
package norvivan.shared.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD = "composeResources/norvivan.shared.generated.resources/"

/**
 * Each font has a single ResourceItem with an empty qualifier set, so the same file is used under
 * every configuration.
 */
@ResourceContentHash(-941191546)
internal val Res.font.manrope_400: FontResource by lazy {
      FontResource("font:manrope_400", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_400.ttf", -1, -1),
      ))
    }

@ResourceContentHash(1183047525)
internal val Res.font.manrope_500: FontResource by lazy {
      FontResource("font:manrope_500", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_500.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1645427201)
internal val Res.font.manrope_600: FontResource by lazy {
      FontResource("font:manrope_600", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_600.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1040060231)
internal val Res.font.manrope_700: FontResource by lazy {
      FontResource("font:manrope_700", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_700.ttf", -1, -1),
      ))
    }

@ResourceContentHash(566094770)
internal val Res.font.manrope_800: FontResource by lazy {
      FontResource("font:manrope_800", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_800.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("manrope_400", Res.font.manrope_400)
  map.put("manrope_500", Res.font.manrope_500)
  map.put("manrope_600", Res.font.manrope_600)
  map.put("manrope_700", Res.font.manrope_700)
  map.put("manrope_800", Res.font.manrope_800)
}
