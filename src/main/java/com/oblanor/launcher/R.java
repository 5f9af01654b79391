package com.oblanor.launcher;

/**
 * 资源 ID 常量类。
 * 提供字符串和 ID 的常量引用，用于 Java 代码中访问。
 */
public final class R {
    private R() {}
    
    /**
     * 字符串资源 ID 常量类。
     */
    public static final class string {
        /** 应用名称 ID */
        public static int app_name = 0x7f090001;
        /** 游戏包名 ID */
        public static int game_package = 0x7f09000f;
        /** 游戏标签 ID */
        public static int game_label = 0x7f09000e;
        /** 官方指南 ID */
        public static int official_guide = 0x7f09004d;

        private string() {}
    }
    
    /**
     * 颜色资源 ID 常量类。
     */
    public static final class color {
        /** 图标背景颜色 ID */
        public static int ic_launcher_background = 0x7f020004;
        /** 窗口背景颜色 ID */
        public static int window_bg = 0x7f020009;

        private color() {}
    }
    
    /**
     * 样式资源 ID 常量类。
     */
    public static final class style {
        /** OBLANOR 主题样式 ID */
        public static int Theme_OBLANOR = 0x7f0a000a;

        private style() {}
    }
    
    /**
     * XML 资源 ID 常量类。
     */
    public static final class xml {
        /** 文件路径配置 ID */
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
    
    /**
     * Mipmap 资源 ID 常量类。
     */
    public static final class mipmap {
        /** 应用图标 ID */
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
    
    /**
     * Drawable 资源 ID 常量类。
     */
    public static final class drawable {
        /** 图标前景图 ID */
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }
}
