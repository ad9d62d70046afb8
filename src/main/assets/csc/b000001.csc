# fight script of stage 0: two bandits, then an archer
142 0 0x10000000
142 0 0x10000000
10 60
142 0 0x10000001
9
