/*
 * Lists every selectable theme with a string id and a Chinese display name. Blank lines group the
 * entries into system, modern, classic, neutral, seasonal, Pantone, nature and custom sets. fromId
 * matches only on id, never on displayName, so labels can change freely while ids must stay
 * stable.
 */
package info.dornezo.xianzhi.ui.theme

enum class ThemeType(val id: String, val displayName: String) {
    SYSTEM_DYNAMIC("system_dynamic", "系统动态"),    
    
    MODERN_BLUE("modern_blue", "现代蓝"),
    VIBRANT_PURPLE("vibrant_purple", "活力紫"),
    FRESH_GREEN("fresh_green", "清新绿"),
    WARM_ORANGE("warm_orange", "温暖橙"),
    ELEGANT_PINK("elegant_pink", "优雅粉"),
    DEEP_TEAL("deep_teal", "深青"),
    
    CLASSIC_RED("classic_red", "经典红"),
    ROYAL_BLUE("royal_blue", "皇家蓝"),
    FOREST_GREEN("forest_green", "森林绿"),
    SUNSET_ORANGE("sunset_orange", "夕阳橙"),
    
    MINIMAL_GRAY("minimal_gray", "极简灰"),
    WARM_BEIGE("warm_beige", "温暖米"),
    COOL_SLATE("cool_slate", "冷调石"),
    
    SPRING_FRESH("spring_fresh", "春日清新"),
    SUMMER_BRIGHT("summer_bright", "夏日明亮"),
    AUTUMN_WARM("autumn_warm", "秋日温暖"),
    WINTER_COOL("winter_cool", "冬日清冷"),
    
    PANTONE_2024("pantone_2024", "桃花粉 2024"),
    PANTONE_2023("pantone_2023", "洋红万岁 2023"),
    PANTONE_2022("pantone_2022", "长春花蓝 2022"),
    PANTONE_2021("pantone_2021", "亮丽黄 2021"),
    PANTONE_2020("pantone_2020", "经典蓝 2020"),
    PANTONE_2019("pantone_2019", "活珊瑚橘 2019"),
    PANTONE_2018("pantone_2018", "紫外光 2018"),
    
    OCEAN_DEPTH("ocean_depth", "深海蓝"),
    FOREST_MIST("forest_mist", "森林雾"),
    SUNSET_GLOW("sunset_glow", "夕阳辉"),
    MOUNTAIN_STONE("mountain_stone", "山石灰"),
    CHERRY_BLOSSOM("cherry_blossom", "樱花粉"),
    BAMBOO_GREEN("bamboo_green", "竹叶绿"),
    DESERT_SAND("desert_sand", "沙漠金"),
    AURORA_PURPLE("aurora_purple", "极光紫"),
    
    CUSTOM("custom", "自定义");
    
    companion object {
        /**
         * Scans values() in declaration order, so a duplicated id would resolve to its first
         * entry. An unknown, empty or renamed id falls back to MODERN_BLUE, not to SYSTEM_DYNAMIC
         * or CUSTOM, so changing an existing id makes its old value map to MODERN_BLUE.
         */
        fun fromId(id: String): ThemeType {
            return values().find { it.id == id } ?: MODERN_BLUE
        }
    }
}
