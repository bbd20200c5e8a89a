/*
 * Stand-in for FFmpeg's old Android builds (libavutil-52, libavcodec-55, libavformat-55,
 * libswscale-2, libswresample-0), which VideoPlay loads by name and which can't be had.
 * The build compiles this empty file under each of those names; liblx520.so links
 * Debian's FFmpeg itself.
 */
