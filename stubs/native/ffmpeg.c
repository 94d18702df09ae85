/* Plain stand-in for one of the FFmpeg libraries (avutil, swresample, avcodec, avformat, swscale) the native player libgplayer was built on; it only has to load. */
/* Build once per library, naming its single exported function with -DSTUB_FUNC, e.g.
 *   gcc -shared -fPIC -O2 -Wall -DSTUB_FUNC=avutil_version -o libavutil-54.so ffmpeg.c */
#ifndef STUB_FUNC
#error "define STUB_FUNC, e.g. -DSTUB_FUNC=avutil_version"
#endif

unsigned STUB_FUNC(void);

unsigned STUB_FUNC(void)
{
    return 0;
}
