#!/usr/bin/env python3
"""Writes the placeholder textures (src/main/assets/**/*.tex): one solid shape each.

.tex layout: little-endian int32s; 0 magic "TEX0", 4 format (0 = one solid RGBA colour),
8 payload length, 12 image width, 16 image height, 20 texture width (power of two),
24 texture height (power of two); from 28 the payload: the RGBA colour, then the button's
word in UTF-8 (the renderer stand-in reads only the header). Run from the project root.
"""
import os
import struct

ASSETS = os.path.join("src", "main", "assets")

# path (under assets), width, height, RGBA colour, word
ART = [
    # main menu (MainMenu)
    ("png/4b000005", 854, 480, 0x402010ff, ""),
    ("png/4b000000", 200, 80, 0xc08020ff, "开始游戏"),
    ("png/4b000009", 200, 80, 0x2080c0ff, "帮助"),
    ("png/4b000008", 200, 80, 0x20a060ff, "关于"),
    ("png/4b000006", 160, 70, 0xa02020ff, "退出"),
    ("png/4b000007", 160, 60, 0x8040a0ff, "更多游戏"),
    ("png/4b000001", 64, 64, 0x40e040ff, "音乐开"),
    ("png/4b000002", 64, 64, 0x606060ff, "音乐关"),
    ("png/4b000003", 64, 64, 0x40e0e0ff, "音效开"),
    ("png/4b000004", 64, 64, 0x606060ff, "音效关"),
    # help, about, message panels (Help, About, Dialog, BuyLevels)
    ("png/4b00000a", 854, 480, 0x203040ff, ""),
    ("png/4b00000b", 854, 480, 0x304020ff, ""),
    ("png/4b00000c", 600, 320, 0x303030e0, ""),
    ("png/4b00000d", 140, 60, 0x20a040ff, "确定"),
    ("png/4b00000e", 140, 60, 0xa04020ff, "取消"),
    ("png/200000d", 120, 60, 0xc0c020ff, "返回"),
    # units (XObject): bars, shadow, lightning, invincible, bodies, portraits, effects
    ("png/2000062", 64, 8, 0x202020ff, ""),
    ("png/20000a3", 64, 8, 0xe0e0e0ff, ""),
    ("png/2000063", 64, 8, 0x20e020ff, ""),
    ("png/2000061", 64, 8, 0xe02020ff, ""),
    ("png/2000079", 60, 20, 0x00000080, ""),
    ("png/2000070", 64, 128, 0xffff80ff, ""),
    ("png/20000d2", 96, 96, 0xffd70080, ""),
    ("png/2000120", 64, 64, 0xff8000c0, ""),
    ("png/2000121", 32, 32, 0xffe000ff, ""),
] + [("png/%x" % (0x2000100 + i), 60, 90, c, "") for i, c in enumerate(
    [0x3050c0ff, 0xc050a0ff, 0x806040ff, 0x40a040ff, 0xa0c0e0ff, 0x705030ff, 0x40c0c0ff, 0xe0a0c0ff])] + [
    ("png/%x" % (0x2000110 + i), 64, 64, c, "") for i, c in enumerate(
    [0x3050c0ff, 0xc050a0ff, 0x806040ff, 0x40a040ff, 0xa0c0e0ff, 0x705030ff, 0x40c0c0ff, 0xe0a0c0ff])] + [
    # stage 0 map, enemies' bodies
    ("png/2000140", 854, 480, 0x305030ff, ""),
    ("png/2000108", 60, 90, 0x802020ff, ""),
    ("png/2000109", 60, 90, 0x208080ff, ""),
] + [
    # goods icons by body slot: weapon, inner, outer, helmet
    ("png/%x" % (0x2000130 + i), 64, 64, c, "") for i, c in enumerate(
    [0xc0c0c0ff, 0x8080ffff, 0x80ff80ff, 0xffff80ff])] + [
    # pause (CheckPoint, PauseMenu)
    ("png/200001a", 60, 60, 0xe0e0e0ff, "暂停"),
    ("png/200002c", 854, 480, 0x00000080, ""),
    ("button/backgame", 210, 60, 0x20a040ff, "返回游戏"),
    ("button/restart", 210, 60, 0x2080c0ff, "重新开始"),
    ("button/level", 210, 60, 0xc08020ff, "关卡地图"),
    ("button/help", 210, 60, 0x2060a0ff, "帮助"),
    ("button/menu", 210, 60, 0x8040a0ff, "主菜单"),
    ("button/exit", 210, 60, 0xa02020ff, "退出"),
    # stores over the big map
    ("png/4a000050", 854, 480, 0x403020ff, ""),
    ("png/4a000051", 854, 480, 0x504020ff, ""),
    ("png/4a000052", 854, 480, 0x505020ff, ""),
    ("png/4a000053", 854, 480, 0x402030ff, ""),
    ("png/4a000054", 854, 480, 0x203040ff, ""),
    ("png/4a000055", 64, 64, 0x806040ff, ""),
    ("png/4a000056", 160, 60, 0x2080c0ff, "刷新"),
    ("png/4a000057", 90, 90, 0x806040ff, ""),
    ("png/4a000058", 140, 140, 0xc0c0c0ff, "银两"),
    ("png/4a000059", 140, 140, 0xffd700ff, "元宝30"),
    ("png/4a00005a", 140, 140, 0xffd700ff, "元宝70"),
    ("png/4a00005b", 140, 140, 0xffd700ff, "元宝150"),
    ("png/4a00005c", 90, 90, 0x20c040ff, ""),
    ("png/4a00005d", 90, 90, 0x404040ff, ""),
]


def pot(n):
    r = 2
    while r < n:
        r *= 2
    return r


def main():
    for path, w, h, rgba, word in ART:
        payload = struct.pack(">I", rgba) + word.encode("utf-8")
        head = b"TEX0" + struct.pack("<6i", 0, len(payload), w, h, pot(w), pot(h))
        out = os.path.join(ASSETS, path + ".tex")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(head + payload)


if __name__ == "__main__":
    main()
