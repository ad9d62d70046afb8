# start script (MartiaArsLegendView.init): the story variable and switch 0 start cleared
7 @0 0 0
8 0 0
9
