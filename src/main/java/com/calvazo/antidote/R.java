package com.calvazo.antidote;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int RecordingActivityTheme;

    static {
      RecordingActivityTheme = 2131689650;
    }
  }

  public static final class xml {
    private xml() {}

    public static int file_paths;

    static {
      file_paths = 2131820545;
    }
  }
}
