package com.velnenor.smartwear.swr30;

public final class R {
    public static final class attr {
        public static final int swr30ControlLabel=0x7f01010a;
        public static final int swr30ControlName=0x7f010107;
        public static final int swr30ControlPreviewImage=0x7f010108;
        public static final int swr30ControlSingleInstance=0x7f01010b;
        public static final int swr30ControlStartImage=0x7f010109;
        public static final int swr30ExtensionMinApiVersion=0x7f010106;
    }
    public static final class dimen {
        public static final int swr30_display_size_longest=0x7f0900bd;
        public static final int swr30_display_size_shortest=0x7f0900be;
        public static final int swr30_text_size_large=0x7f0900bf;
        public static final int swr30_text_size_medium=0x7f0900c0;
        public static final int swr30_text_size_small=0x7f0900c1;
    }
    public static final class string {
        public static final int app_name=0x7f080251;
    }
    public static final class styleable {
        public static final int[] SWR30Attrs={
            0x7f010106, 0x7f010107, 0x7f010108, 0x7f010109,
            0x7f01010a, 0x7f01010b
        };
        public static final int SWR30Attrs_swr30ControlLabel=4;
        public static final int SWR30Attrs_swr30ControlName=1;
        public static final int SWR30Attrs_swr30ControlPreviewImage=2;
        public static final int SWR30Attrs_swr30ControlSingleInstance=5;
        public static final int SWR30Attrs_swr30ControlStartImage=3;
        public static final int SWR30Attrs_swr30ExtensionMinApiVersion=0;
    }
}
