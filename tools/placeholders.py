#!/usr/bin/env python3
"""Writes the placeholder textures (src/main/assets/**/*.tex): one solid shape each.

.tex layout: little-endian int32s; 0 magic "TEX0", 4 format (0 = one solid RGBA colour),
8 payload length, 12 image width, 16 image height, 20 texture width (power of two),
24 texture height (power of two); from 28 the payload: the RGBA colour, then the button's
word in UTF-8 (the renderer stand-in keeps it for the start example's shots). Also writes the
placeholder sounds (src/main/assets/ogg/*.ogg): 0.1 s of silence each, mono 8000 Hz, encoded by
oggenc (Debian's vorbis-tools) at its lowest quality. Run from the project root.
"""
import os
import struct
import subprocess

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
    ("png/2000061", 56, 8, 0xe02020ff, ""),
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
    # game over (GameOverScreen): its words, revive, level map, restart, commit score
    ("png/2000022", 300, 60, 0x401010c0, "胜败乃兵家常事"),
    ("png/20000cc", 200, 70, 0xffd700ff, "复活"),
    ("png/2000021", 200, 70, 0xc08020ff, "关卡地图"),
    ("png/2000025", 200, 70, 0x2080c0ff, "重新开始"),
    ("png/4a00004c", 160, 60, 0x8040a0ff, "提交成绩"),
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
    # big map (BigMap): background, regions (table 14000000: icon, pressed, disabled), buttons
    ("png/4a000030", 854, 480, 0x306040ff, ""),
    ("png/4a000010", 100, 80, 0xc0a040ff, "青石镇"),
    ("png/4a000011", 100, 80, 0xffe080ff, "青石镇"),
    ("png/4a000012", 100, 80, 0x505050ff, "青石镇"),
    ("png/4a000013", 100, 80, 0x40a0c0ff, "竹林"),
    ("png/4a000014", 100, 80, 0x80e0ffff, "竹林"),
    ("png/4a000015", 100, 80, 0x505050ff, "竹林"),
    ("png/4a000016", 100, 80, 0xc060c0ff, "古寺"),
    ("png/4a000017", 100, 80, 0xffa0ffff, "古寺"),
    ("png/4a000018", 100, 80, 0x505050ff, "古寺"),
    ("png/4a000048", 120, 50, 0x20a040ff, "出发"),
    ("png/4a000047", 120, 50, 0x60e080ff, "出发"),
    ("png/4a000049", 120, 50, 0x505050ff, "出发"),
    ("png/4a000029", 480, 90, 0x604020ff, ""),
    ("png/4a000025", 76, 66, 0xa06030ff, "客栈"),
    ("png/4a000026", 76, 66, 0xe0a070ff, "客栈"),
    ("png/4a00002a", 76, 66, 0x806040ff, "行囊"),
    ("png/4a000020", 76, 66, 0xc0a080ff, "行囊"),
    ("png/4a000027", 76, 66, 0x4060a0ff, "武学秘籍"),
    ("png/4a000028", 76, 66, 0x80a0e0ff, "武学秘籍"),
    ("png/4a000023", 76, 66, 0xa04060ff, "聚贤庄"),
    ("png/4a000024", 76, 66, 0xe080a0ff, "聚贤庄"),
    ("png/4a000021", 76, 66, 0xc0a020ff, "藏宝阁"),
    ("png/4a000022", 76, 66, 0xffe060ff, "藏宝阁"),
    ("png/20000b0", 100, 80, 0xd0b040ff, "钱庄"),
    ("png/2000029", 100, 60, 0xc0c020ff, "返回"),
    # stages of a region (BigLevel): panel, stage icons, boss icons of regions 0-2, sword, buttons
    ("png/2000122", 760, 400, 0xd0c090ff, ""),
    ("png/4a000003", 56, 56, 0xe08020ff, ""),
    ("png/4a000004", 64, 64, 0xffc040ff, ""),
    ("png/4a000007", 56, 56, 0x40a040ff, ""),
    ("png/4a000002", 64, 64, 0x80e080ff, ""),
    ("png/4a000034", 24, 24, 0xff2020ff, ""),
    ("png/4a000039", 80, 80, 0xa02020ff, "首领"),
    ("png/4a00003a", 88, 88, 0xff4040ff, "首领"),
    ("png/4a000038", 80, 80, 0x404040ff, "首领"),
    ("png/4a000036", 80, 80, 0xa02020ff, "首领"),
    ("png/4a000037", 88, 88, 0xff4040ff, "首领"),
    ("png/4a000035", 80, 80, 0x404040ff, "首领"),
    ("png/4a00003f", 80, 80, 0xa02020ff, "首领"),
    ("png/4a000040", 88, 88, 0xff4040ff, "首领"),
    ("png/4a00003e", 80, 80, 0x404040ff, "首领"),
    ("png/200008b", 40, 80, 0xe0e0ffff, ""),
    ("png/200000b", 160, 60, 0x20a040ff, "进入关卡"),
    ("png/200000c", 160, 60, 0xa02020ff, "英雄模式"),
    ("png/4a000000", 160, 60, 0x505050ff, "英雄模式"),
    # bank (RechargeScreen) and payment panels (BuyScreen, table 15000000 row 1), game over (row 6)
    ("png/2000150", 600, 320, 0x303050f0, ""),
    ("png/2000151", 854, 480, 0x20000080, ""),
    ("png/20000ac", 120, 50, 0xffd700ff, "购买"),
    ("png/20000ab", 120, 50, 0xc0c0c0ff, "购买"),
    ("png/price", 150, 40, 0x302010ff, "元宝"),
    ("png/price2", 150, 40, 0x302010ff, "银两"),
    ("png/20000cb", 140, 60, 0x20a040ff, "购买"),
    ("png/20000ca", 140, 60, 0xa04020ff, "取消"),
    # stores over the big map
    ("png/4a000050", 854, 480, 0x403020ff, ""),
    ("png/4a000051", 854, 480, 0x504020ff, ""),
    ("png/4a000052", 854, 480, 0x505020ff, ""),
    ("png/4a000053", 854, 480, 0x402030ff, ""),
    ("png/4a000054", 854, 480, 0x203040ff, ""),
    ("png/4a000055", 64, 64, 0x806040ff, ""),
    ("png/4a000056", 160, 60, 0x2080c0ff, "刷新"),
    ("png/4a000057", 90, 90, 0x80604060, ""),
    ("png/4a000058", 140, 140, 0xc0c0c0ff, "银两"),
    ("png/4a000059", 140, 140, 0xffd700ff, "元宝30"),
    ("png/4a00005a", 140, 140, 0xffd700ff, "元宝70"),
    ("png/4a00005b", 140, 140, 0xffd700ff, "元宝150"),
    ("png/4a00005c", 90, 90, 0x20c040ff, ""),
    ("png/4a00005d", 90, 90, 0x404040ff, ""),
]

# sound ids (ogg/<hex>.ogg): music of the menu and big map (MainMenu, BigMap), stage music (table
# c000000 c6) and start sound (BigLevel), role skill (XObject), skill casting (table a000000 c20),
# roles' attack and hit (table 8000000 c15, c16), attack shows (table 9000000 c7), enemies' attack
# and death (table 10000000 c14, c15)
SOUNDS = [0x3000004, 0x3000030, 0x300002A, 0x300002B, 0x3000010, 0x3000011, 0x3000012, 0x3000013, 0x3000014]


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
    os.makedirs(os.path.join(ASSETS, "ogg"), exist_ok=True)
    for sound in SOUNDS:
        out = os.path.join(ASSETS, "ogg", "%x.ogg" % sound)
        subprocess.run(["oggenc", "-Q", "-r", "-B", "16", "-C", "1", "-R", "8000", "-q", "-1", "-s", "1",
                        "-o", out, "-"], input=bytes(1600), check=True)


if __name__ == "__main__":
    main()
