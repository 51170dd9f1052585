package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int borderAlpha = 2130903116;
        public static final int borderColor = 2130903117;
        public static final int borderLength = 2130903118;
        public static final int borderWidth = 2130903121;
        public static final int cornerRadius = 2130903197;
        public static final int finderOffset = 2130903253;
        public static final int laserColor = 2130903317;
        public static final int laserEnabled = 2130903318;
        public static final int maskColor = 2130903407;
        public static final int roundedCorner = 2130903508;
        public static final int shouldScaleToFill = 2130903525;
        public static final int squaredFinder = 2130903553;

        private attr() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 2131034230;
        public static final int viewfinder_laser = 2131034231;
        public static final int viewfinder_mask = 2131034232;

        private color() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361800;
        public static final int viewfinder_border_width = 2131361801;

        private integer() {
        }
    }

    public static final class styleable {
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
        public static final int[] BarcodeScannerView = {2130903116, 2130903117, 2130903118, 2130903121, 2130903197, 2130903253, 2130903317, 2130903318, 2130903407, 2130903508, 2130903525, 2130903553};

        private styleable() {
        }
    }
}
