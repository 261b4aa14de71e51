package com.obnevik.colormatch;

/**
 * 应用程序资源类
 * 自动生成的资源引用类
 */
public final class R {
    private R() {}

    /**
     * 颜色资源
     * 包含应用程序使用的颜色定义
     */
    public static final class color {
        private color() {}

        /**
         * 启动器图标背景颜色
         */
        public static int ic_launcher_background = 0x7f05003e;
    }

    /**
     * 可绘制资源
     * 包含应用程序使用的图像资源
     */
    public static final class drawable {
        private drawable() {}

        /**
         * 自适应图标前景资源
         */
        public static int ic_launcher_adaptive_foreground = 0x7f07006c;

        /**
         * 图标前景资源
         */
        public static int ic_launcher_foreground = 0x7f07006d;

        /**
         * 单色图标资源
         */
        public static int ic_launcher_monochrome = 0x7f07006e;
    }

    /**
     * Mipmap资源
     * 包含应用程序使用的图标资源
     */
    public static final class mipmap {
        private mipmap() {}

        /**
         * 标准启动器图标
         */
        public static int ic_launcher = 0x7f0c0000;

        /**
         * 圆形启动器图标
         */
        public static int ic_launcher_round = 0x7f0c0001;
    }

    /**
     * 字符串资源
     * 包含应用程序使用的文本字符串
     */
    public static final class string {
        private string() {}

        /**
         * 应用程序名称
         */
        public static int app_name = 0x7f0d001c;
    }

    /**
     * 样式资源
     * 包含应用程序使用的样式定义
     */
    public static final class style {
        private style() {}

        /**
         * 应用程序主题
         */
        public static int AppTheme = 0x7f0e0005;
    }

    /**
     * XML资源
     * 包含应用程序使用的XML配置文件
     */
    public static final class xml {
        private xml() {}

        /**
         * 备份规则配置
         */
        public static int backup_rules = 0x7f100000;

        /**
         * 数据提取规则配置
         */
        public static int data_extraction_rules = 0x7f100001;

        /**
         * 网络安全配置
         */
        public static int network_security_config = 0x7f100002;
    }
}
