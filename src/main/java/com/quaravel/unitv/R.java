package com.quaravel.unitv;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f020000;
  }

  public static final class drawable {
    private drawable() {}
    public static int unitv_fundo_energia = 0x7f010000;
    public static int unitv_logo_original = 0x7f010001;
  }

  public static final class raw {
    private raw() {}
    public static int unitv_fundo_loop = 0x7f030000;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f040000;
  }
}
